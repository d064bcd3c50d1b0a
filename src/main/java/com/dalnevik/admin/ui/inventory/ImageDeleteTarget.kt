package com.dalnevik.admin.ui.inventory

// Identifies an image to delete: the main photo, or a gallery photo by its id.
internal data class ImageDeleteTarget(
    val kind: String,
    val imageId: Long? = null,
)
