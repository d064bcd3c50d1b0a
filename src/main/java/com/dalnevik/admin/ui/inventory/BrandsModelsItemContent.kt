package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class BrandsModelsItemContent(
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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // optBoolean gives false for a missing flag, so the edit and delete actions stay disabled
        // unless perms grants them.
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
