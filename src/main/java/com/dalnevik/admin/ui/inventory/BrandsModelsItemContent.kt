/*
 * Turns one server JSON item, chosen by list index, into a MasterRow for either the brand list or
 * the model list. Each call reads display fields and permission flags, then wraps the row's
 * actions as remembered callback objects. The edit callback writes the editor states through the
 * shared edit routine, while toggle and delete only fill the shared confirmation state, so they
 * take effect after a later confirmation step. Only brand rows get a drill-down, which retargets
 * the tab, brand filter, search and filter states.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The MutableState fields belong to the calling screen; this class only hands them to callbacks
 * that write them on click.
 */
internal class BrandsModelsItemContent(
    private val items: List<JSONObject>,
    private val perms: JSONObject,
    private val brands: List<JSONObject>,
    private val editorKind: MutableState<String>,
    private val editorId: MutableState<Long?>,
    private val editorName: MutableState<String>,
    private val brandFilter: MutableState<Long?>,
    private val editorBrandId: MutableState<Long?>,
    private val formError: MutableState<String>,
    private val confirmation: MutableState<PendingMasterAction?>,
    private val tab: MutableState<String>,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, as the lazy list supplies it; otherwise the lookup
        // throws.
        val item = items[index]
        // optBoolean yields false for an absent key, so a permission missing from perms counts as
        // false.
        val canChange = perms.optBoolean("change_brand")
        val canDelete = perms.optBoolean("delete_brand")
        MasterRow(
            name = string(item, "name"),
            meta = "${item.optInt("model_count")} models",
            active = item.optBoolean("is_active"),
            updated = string(item, "updated_at").take(10),
            canChange = canChange,
            canDelete = canDelete,
            onEdit = remember(brands, item) {
                BrandEditAction(item, editorKind, editorId, editorName, brandFilter, brands, editorBrandId, formError)
            },
            onToggle = remember(item) { BrandToggleAction(item, confirmation) },
            onDelete = remember(item) { BrandDeleteAction(item, confirmation) },
            onOpenChildren = remember(item) { BrandModelsOpenAction(item, tab, brandFilter, search, filter) },
        )
    }
}

// Content of one model row in the brands/models list.
internal class ModelsItemContent(
    private val items: List<org.json.JSONObject>,
    private val perms: org.json.JSONObject,
    private val brands: List<JSONObject>,
    private val editorKind: androidx.compose.runtime.MutableState<String>,
    private val editorId: androidx.compose.runtime.MutableState<Long?>,
    private val editorName: androidx.compose.runtime.MutableState<String>,
    private val brandFilter: androidx.compose.runtime.MutableState<Long?>,
    private val editorBrandId: androidx.compose.runtime.MutableState<Long?>,
    private val formError: androidx.compose.runtime.MutableState<String>,
    private val confirmation: androidx.compose.runtime.MutableState<PendingMasterAction?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Same keying as the brand row: edit depends on brands and item, toggle and delete on the
        // item only.
        val edit = androidx.compose.runtime.remember(brands, item) { ModelEditAction(item, editorKind, editorId, editorName, brandFilter, brands, editorBrandId, formError) }
        val confirm = androidx.compose.runtime.remember(item) { ModelToggleAction(item, confirmation) }
        val delete = androidx.compose.runtime.remember(item) { ModelDeleteAction(item, confirmation) }
        // A missing brand_active counts as false, so a model whose brand is inactive or unknown
        // shows e.g. "North · Brand inactive".
        MasterRow(string(item, "name"), string(item, "brand_name") + if (item.optBoolean("brand_active")) "" else " · Brand inactive", item.optBoolean("is_active"), string(item, "updated_at").take(10), perms.optBoolean("change_model"), perms.optBoolean("delete_model"), edit, confirm, delete)
    }
}
