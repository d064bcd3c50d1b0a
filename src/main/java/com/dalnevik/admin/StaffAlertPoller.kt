package com.dalnevik.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalnevik.admin.core.network.TestDriveApi
import com.dalnevik.admin.core.network.TestDriveApiResult

import kotlinx.coroutines.delay

import org.json.JSONObject

// Polls for unread test-drive assignments every 20 seconds for as long as the access token
// that was current at start stays unchanged.
internal suspend fun pollStaffAlerts(
  context: Context,
  accessToken: MutableState<String?>,
  sessionBlocked: MutableState<Boolean>,
  pendingStaffAlert: MutableState<JSONObject?>,
  staffAlertError: MutableState<String?>,
) {
  val tokenAtStart = accessToken.value ?: return
  while (true) {
    if (accessToken.value != tokenAtStart) return
    val busy = sessionBlocked.value || pendingStaffAlert.value != null
    if (!busy) {
      when (val r = TestDriveApi.unreadAssignments(context, tokenAtStart)) {
        is TestDriveApiResult.Success -> {
          val results = r.body.optJSONArray("results")
          if (accessToken.value == tokenAtStart && results != null && results.length() > 0) {
            // Show the first unread assignment as the pending staff alert.
            pendingStaffAlert.value = results.optJSONObject(0)
            staffAlertError.value = null
          }
        }
        is TestDriveApiResult.Error -> { /* silent; next poll retries */ }
      }
    }
    delay(20_000L)
    if (accessToken.value != tokenAtStart) return
  }
}
