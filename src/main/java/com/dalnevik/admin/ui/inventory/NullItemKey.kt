/*
 * Key function that returns null for any item, since Void? admits only null.
 */
package com.dalnevik.admin.ui.inventory

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
