/*
 * Same index-to-item adapter for content types, reading items[index] on each call.
 */
package com.dalnevik.admin.ui.inventory

import org.json.JSONObject

private class ItemContentTypeFunction2(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
