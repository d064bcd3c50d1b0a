/*
 * Adapts a per-item content-type function to the index-based form a lazy list asks for.
 */
package com.dalnevik.admin.ui.inventory

import org.json.JSONObject

private class ItemContentTypeFunction(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
