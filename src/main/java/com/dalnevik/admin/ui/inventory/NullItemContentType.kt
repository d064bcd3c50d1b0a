/*
 * Content-type function that returns null for every input, since Void? admits no other value.
 */
package com.dalnevik.admin.ui.inventory

private object NullItemContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
