package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Content of one model row in the brands/models list.
private class BrandsModelsItemContent(
    private val items: List<org.json.JSONObject>,
    private val perms: org.json.JSONObject,
    private val brands: List<AdminReferenceItem>,
    private val editorKind: androidx.compose.runtime.MutableState<BrandsModelsEditor?>,
    private val editorId: androidx.compose.runtime.MutableState<Int?>,
    private val editorName: androidx.compose.runtime.MutableState<String>,
    private val brandFilter: androidx.compose.runtime.MutableState<String?>,
    private val editorBrandId: androidx.compose.runtime.MutableState<String>,
    private val formError: androidx.compose.runtime.MutableState<String>,
    private val confirmation: androidx.compose.runtime.MutableState<TaskConfirmation?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on brands as well as item, so the edit action is rebuilt when the brand list
        // changes instead of keeping a stale one.
        val edit = androidx.compose.runtime.remember(brands, item) { editAction(item, editorKind, editorId, editorName, brandFilter, brands, editorBrandId, formError) }
        val confirm = androidx.compose.runtime.remember(item) { confirmAction(item, confirmation) }
        val delete = androidx.compose.runtime.remember(item) { deleteAction(item, confirmation) }
        // optBoolean gives false for missing keys, so a missing brand_active shows "Brand
        // inactive" and missing permissions disable editing and deleting. take(10) keeps the
        // leading date part of an ISO-8601 timestamp.
        MasterRow(string(item, "name"), string(item, "brand_name") + if (item.optBoolean("brand_active")) "" else " · Brand inactive", item.optBoolean("is_active"), string(item, "updated_at").take(10), perms.optBoolean("change_model"), perms.optBoolean("delete_model"), edit, confirm, delete)
    }
}
