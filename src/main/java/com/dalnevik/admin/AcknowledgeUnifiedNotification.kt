/*
 * Acknowledges one unified notification on the server and, on success, closes the notification
 * center, switches to the destination screen and reloads the list. All screen state arrives as
 * Compose state holders owned by the caller. Each write to that state first checks that
 * accessToken still equals the token the request used, so a logout or session change during the
 * request leaves the newer session untouched.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.SellCarApi
import com.dalnevik.admin.core.network.SellCarResult
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun acknowledgeUnifiedNotification(
    context: Context,
    token: String,
    kind: String,
    alertId: Long,
    destination: String,
    accessToken: MutableState<String?>,
    pendingStaffAlert: MutableState<JSONObject?>,
    showNotificationCenter: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    unifiedNotificationLoading: MutableState<Boolean>,
    unifiedNotificationData: MutableState<JSONObject?>,
    unifiedNotificationUnread: MutableIntState,
    unifiedNotificationError: MutableState<String?>,
    unifiedNotificationBusy: MutableState<Boolean>
) {
    try {
        when (val ackResult = SellCarApi.acknowledgeUnified(context, token, kind, alertId)) {
            is SellCarResult.Success -> {
                // Ignore the result if the session changed while the request was running.
                if (accessToken.value == token) {
                    // Only an assignment can be the pending staff alert, and it is cleared only
                    // when its "id" matches: pending id 42 with alertId 42 clears it, 41 leaves
                    // it.
                    if (kind == "assignment") {
                        val current = pendingStaffAlert.value
                        if (current != null && current.optLong("id") == alertId) {
                            pendingStaffAlert.value = null
                        }
                    }
                    showNotificationCenter.value = false
                    currentScreen.value = destination
                    // Passing the same token as activeToken lets the reload be checked against the
                    // session that made this acknowledgement.
                    loadUnifiedNotifications(
                        context = context,
                        loadingState = unifiedNotificationLoading,
                        accessTokenState = accessToken,
                        dataState = unifiedNotificationData,
                        unreadState = unifiedNotificationUnread,
                        errorState = unifiedNotificationError,
                        activeToken = token
                    )
                }
            }
            is SellCarResult.Error -> {
                if (accessToken.value == token) {
                    unifiedNotificationError.value = ackResult.message
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown to the user as an
        // error.
        throw cancelled
    } catch (_: Exception) {
        if (accessToken.value == token) {
            unifiedNotificationError.value = "Unable to open notification. Please try again."
        }
    } finally {
        // The busy flag is reset in finally so any outcome re-enables the UI, but only for the
        // same session.
        if (accessToken.value == token) {
            unifiedNotificationBusy.value = false
        }
    }
}
