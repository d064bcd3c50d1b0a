/*
 * Turns an item-based content-type selector into the index-based form a lazy list asks for.
 */
package com.dalnevik.admin.ui.enquiries

class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
