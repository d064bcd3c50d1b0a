/*
 * Gives this file a private suspend entry point that hands every state holder and the token,
 * unchanged, to loadUnifiedNotifications.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshUnifiedNotifications(
    context: Context,
    unifiedNotificationLoading: MutableState<Boolean>,
    accessToken: MutableState<String?>,
    unifiedNotificationData: MutableState<JSONObject?>,
    unifiedNotificationUnread: MutableIntState,
    unifiedNotificationError: MutableState<String?>,
    token: String,
) {
    // The arguments go through in the order they were received, and nothing else happens here, so
    // the callee alone sets the loading, data, unread-count and error states.
    loadUnifiedNotifications(context, unifiedNotificationLoading, accessToken, unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationError, token)
}
