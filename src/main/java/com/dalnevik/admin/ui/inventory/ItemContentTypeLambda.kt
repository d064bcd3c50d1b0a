/*
 * Maps a list index to the content type computed from that item.
 */
package com.dalnevik.admin.ui.inventory

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
