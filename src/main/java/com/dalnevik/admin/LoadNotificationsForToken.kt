/*
 * Forwards a token and the notification states to loadUnifiedNotifications, which takes the token
 * as its last argument rather than its first.
 */
package com.dalnevik.admin

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun MainActivity.loadNotificationsForToken(
    token: String,
    context: Context,
    unifiedNotificationLoading: MutableState<Boolean>,
    accessToken: MutableState<String?>,
    unifiedNotificationData: MutableState<JSONObject?>,
    unifiedNotificationUnread: MutableIntState,
    unifiedNotificationError: MutableState<String?>
) {
    // These arguments are positional, so their order must match that function's parameters:
    // context, loading, token state, data, unread, error, then active token.
    loadUnifiedNotifications(
        context,
        unifiedNotificationLoading,
        accessToken,
        unifiedNotificationData,
        unifiedNotificationUnread,
        unifiedNotificationError,
        token
    )
}
