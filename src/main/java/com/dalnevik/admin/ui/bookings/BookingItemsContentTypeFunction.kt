/*
 * Adapts a per-item content type lookup to the index-based form lazy lists use.
 */
package com.dalnevik.admin.ui.bookings

class BookingItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
