package com.dalnevik.admin.ui.inventory

// Resolves the lazy-list key for the section at the given index.
class CarEditItemKey(
    private val key: (Any) -> Any,
    private val items: List<VehicleFormSection>,
) : ((Int) -> Any) {
    /**
     * Throws IndexOutOfBoundsException unless index is within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
