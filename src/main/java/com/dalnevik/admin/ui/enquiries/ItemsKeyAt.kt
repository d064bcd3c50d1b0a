/*
 * Turns an item-based key selector into the index-based form a lazy list asks for.
 */
package com.dalnevik.admin.ui.enquiries

class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
