/*
 * Returns null for every item, whatever is passed in.
 */
package com.dalnevik.admin.ui.bookings

object BookingItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
