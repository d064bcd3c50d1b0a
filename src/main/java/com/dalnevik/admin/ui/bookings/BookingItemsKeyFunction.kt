/*
 * Adapts a per-item key lookup to index-based lookup over the same list.
 */
package com.dalnevik.admin.ui.bookings

class BookingItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
