/*
 * Clicking delete on a brand row only queues a confirmation; nothing is deleted until that pending
 * action is handled.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BrandDeleteAction(
    private val item: JSONObject,
    private val confirmation: MutableState<PendingMasterAction?>,
) : () -> Unit {
    override fun invoke() {
        confirmation.value = PendingMasterAction("brand", "delete", item)
    }
}
