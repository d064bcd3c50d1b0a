package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.SellCarApi
import com.dalnevik.admin.core.network.SellCarResult
import org.json.JSONObject

/**
 * Loads the notification centre for activeToken; a result arriving after the access token changed
 * is dropped.
 */
internal suspend fun loadUnifiedNotifications(
    context: Context,
    loadingState: MutableState<Boolean>,
    accessTokenState: MutableState<out String?>,
    dataState: MutableState<JSONObject?>,
    unreadState: MutableIntState,
    errorState: MutableState<String?>,
    activeToken: String,
) {
    loadingState.value = true
    try {
        val result = SellCarApi.unifiedNotifications(context, activeToken)
        if (accessTokenState.value != activeToken) return
        when (result) {
            is SellCarResult.Success -> {
                dataState.value = result.body
                unreadState.intValue = result.body.optInt("unread", 0)
                errorState.value = null
            }
            is SellCarResult.Error -> errorState.value = result.message
        }
    } finally {
        loadingState.value = false
    }
}
