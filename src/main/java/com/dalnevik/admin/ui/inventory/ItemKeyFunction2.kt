/*
 * Index-based key adapter whose item keys are strings, returned as Any.
 */
package com.dalnevik.admin.ui.inventory

import org.json.JSONObject

private class ItemKeyFunction2(
    private val key: (JSONObject) -> String,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
