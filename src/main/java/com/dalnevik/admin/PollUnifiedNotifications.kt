/*
 * Refreshes unified notifications every 30 seconds for the token that was signed in when polling
 * began. The loop ends once the access token changes or the verified profile is cleared. While the
 * session is blocked, it skips the load but keeps waiting. It returns at once unless the profile
 * is already verified.
 */
package com.dalnevik.admin

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalnevik.admin.core.network.StaffProfile

import kotlinx.coroutines.delay

import org.json.JSONObject

internal suspend fun MainActivity.pollUnifiedNotifications(
    context: Context,
    accessToken: MutableState<String?>,
    verifiedStaffProfile: MutableState<StaffProfile?>,
    sessionBlocked: MutableState<Boolean>,
    unifiedNotificationLoading: MutableState<Boolean>,
    unifiedNotificationData: MutableState<JSONObject?>,
    unifiedNotificationUnread: MutableIntState,
    unifiedNotificationError: MutableState<String?>
) {
    val tokenForPolling = accessToken.value ?: return

    if (verifiedStaffProfile.value == null) return

    // Keeps polling only while the same token stays signed in and verified
    while (
        accessToken.value == tokenForPolling &&
        verifiedStaffProfile.value != null
    ) {
        if (!sessionBlocked.value) {
            loadUnifiedNotifications(
                context = context,
                loadingState = unifiedNotificationLoading,
                accessTokenState = accessToken,
                dataState = unifiedNotificationData,
                unreadState = unifiedNotificationUnread,
                errorState = unifiedNotificationError,
                activeToken = tokenForPolling
            )
        }

        // The delay ends each pass, so the first load runs immediately, and a sign-out is noticed
        // only after the current wait, up to 30 seconds later.
        delay(30000)
    }
}
