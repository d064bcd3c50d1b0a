package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.TestDriveApi
import com.dalnevik.admin.core.network.TestDriveApiResult
import org.json.JSONObject

/** Marks the pending assignment read with token and clears it; a failure keeps it and shows why. */
internal suspend fun dismissStaffAlert(
    context: Context,
    token: String,
    accessToken: MutableState<String?>,
    pendingStaffAlert: MutableState<JSONObject?>,
    staffAlertBusy: MutableState<Boolean>,
    staffAlertError: MutableState<String?>,
) {
    val alert = pendingStaffAlert.value ?: return
    staffAlertBusy.value = true
    val result = TestDriveApi.markAssignmentRead(context, token, alert.optLong("id"))
    staffAlertBusy.value = false
    // A reply for a session that has since ended changes nothing.
    if (accessToken.value != token) return
    when (result) {
        is TestDriveApiResult.Success -> {
            pendingStaffAlert.value = null
            staffAlertError.value = null
        }
        is TestDriveApiResult.Error -> staffAlertError.value = result.message
    }
}
