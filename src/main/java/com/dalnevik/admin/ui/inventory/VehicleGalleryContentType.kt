package com.dalnevik.admin.ui.inventory

internal class VehicleGalleryContentType(
    private val items: List<VehicleGalleryItem>,
) : (Int) -> Any? {
    /**
     * Gives null for every valid index and throws for an out-of-range one.
     */
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup still checks the index.
        items[index]
        return null
    }
}
