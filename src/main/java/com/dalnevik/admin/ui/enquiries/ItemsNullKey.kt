package com.dalnevik.admin.ui.enquiries

// Default selector that yields no value for any item.
object ItemsNullKey : (Any?) -> Nothing? {
    /**
     * Yields null for every item, so no item gets a key from it.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
