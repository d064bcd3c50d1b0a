/*
 * Adapts a per-item key function to an index-based key lookup over items.
 */
package com.dalnevik.admin.ui.inventory

import org.json.JSONObject

private class ItemKeyFunction(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
