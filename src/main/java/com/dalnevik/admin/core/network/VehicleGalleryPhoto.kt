/*
 * One gallery photo identified by id; its url is nullable, while its alt text is not.
 */
package com.dalnevik.admin.core.network

data class VehicleGalleryPhoto(
    val id: Long,
    val url: String?,
    val altText: String
)
