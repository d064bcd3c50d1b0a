/*
 * Maps every item, null included, to null.
 */
package com.dalnevik.admin.ui.inventory

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
