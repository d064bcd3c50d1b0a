package com.dalnevik.admin.ui.enquiries

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.SellCarApi
import com.dalnevik.admin.core.network.SellCarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Saves the assigned staff member and internal notes of the selected sell car enquiry. On success
 * the server's message is shown, the loaded detail is cleared and reload is bumped so the detail
 * and the list are fetched again; the list stays on its current page.
 */
internal fun saveManagement(
    scope: CoroutineScope,
    selectedIdDelegate: MutableState<Long>,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String>,
    context: Context,
    accessToken: String,
    staffIdDelegate: MutableState<Long>,
    notesDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    detailDelegate: MutableState<JSONObject?>,
    @Suppress("UNUSED_PARAMETER") pageDelegate: MutableIntState,
    reloadDelegate: MutableIntState
) {
    scope.launch {
        busyDelegate.value = true
        errorDelegate.value = ""
        messageDelegate.value = ""
        try {
            // A staff id of 0 means unassigned, which manage sends as JSON null.
            val staffId = staffIdDelegate.value.takeIf { it > 0L }
            when (val result = SellCarApi.manage(context, accessToken, selectedIdDelegate.value, staffId, notesDelegate.value)) {
                is SellCarResult.Success -> {
                    messageDelegate.value = result.body.optString("detail").ifBlank { "Enquiry updated." }
                    detailDelegate.value = null
                    reloadDelegate.intValue++
                }
                is SellCarResult.Error -> errorDelegate.value = result.message
            }
        } finally {
            busyDelegate.value = false
        }
    }
}
