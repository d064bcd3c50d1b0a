/*
 * Supplies lazy-list item keys by index, passing each item and its index to the given keySelector.
 */
package com.dalnevik.admin.ui.inventory

internal class VehicleGalleryItemKey(
    private val items: List<VehicleGalleryItem>,
    private val keySelector: (Int, VehicleGalleryItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return keySelector(index, item)
    }
}
