/*
 * Gives every item a null content type, whatever the input.
 */
package com.dalnevik.admin.ui.inventory

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
