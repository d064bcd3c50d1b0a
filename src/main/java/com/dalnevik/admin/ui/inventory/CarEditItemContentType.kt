package com.dalnevik.admin.ui.inventory

// Resolves the lazy-list content type for the section at the given index.
class CarEditItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<VehicleFormSection>,
) : ((Int) -> Any?) {
    /**
     * Throws IndexOutOfBoundsException unless index is within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
