/*
 * Drills down from a brand row to its models by switching to the model tab filtered to this brand.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BrandModelsOpenAction(
    private val item: JSONObject,
    private val tab: MutableState<String>,
    private val brandFilter: MutableState<Long?>,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = "model"
        // optLong gives 0 when the item has no id.
        brandFilter.value = item.optLong("id")
        // Search and status filter are reset so an earlier query cannot hide the chosen brand's
        // models.
        search.value = ""
        filter.value = "all"
    }
}
