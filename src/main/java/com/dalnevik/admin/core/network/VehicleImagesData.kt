package com.dalnevik.admin.core.network

/**
 * mainImageUrl is null when the car has no main image; gallery may be empty.
 */
data class VehicleImagesData(
    val carId: Long,
    val stockId: String,
    val isPublished: Boolean,
    val mainImageUrl: String?,
    val gallery: List<VehicleGalleryPhoto>,
    val permissions: VehicleImagePermissions,
    val maxGalleryImages: Int,
)
