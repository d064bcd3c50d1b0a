/*
 * Toggle on a model row only records a pending confirmation tagged "model" and "toggle" with the
 * row.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ModelToggleAction(
    private val item: JSONObject,
    private val confirmation: MutableState<PendingMasterAction?>,
) : () -> Unit {
    override fun invoke() {
        confirmation.value = PendingMasterAction("model", "toggle", item)
    }
}
