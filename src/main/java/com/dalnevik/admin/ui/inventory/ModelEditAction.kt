/*
 * Edit callback for a model row, handing the shared edit routine each editor state it may update.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ModelEditAction(
    private val item: JSONObject,
    private val editorKind: MutableState<String>,
    private val editorId: MutableState<Long?>,
    private val editorName: MutableState<String>,
    private val brandFilter: MutableState<Long?>,
    private val brands: List<JSONObject>,
    private val editorBrandId: MutableState<Long?>,
    private val formError: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the "model" kind with the row JSON; otherwise identical to BrandEditAction's call.
     */
    override fun invoke() =
        edit(editorKind, editorId, editorName, brandFilter, brands, editorBrandId, formError, "model", item)
}
