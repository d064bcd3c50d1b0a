/*
 * Delete on a model row only queues a confirmation; nothing is removed until that pending action
 * is handled.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ModelDeleteAction(
    private val item: JSONObject,
    private val confirmation: MutableState<PendingMasterAction?>,
) : () -> Unit {
    override fun invoke() {
        confirmation.value = PendingMasterAction("model", "delete", item)
    }
}
