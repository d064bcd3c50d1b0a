/*
 * Unregisters the push token on the server, ignoring every failure except coroutine cancellation.
 */
package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.network.SellCarApi
import java.util.concurrent.CancellationException

internal suspend fun unregisterOldDevice(context: Context, oldAccess: String?, fcmToken: String) {
    try {
        // secureLogout calls this only with a non-blank access token.
        SellCarApi.unregisterDevice(context, oldAccess!!, fcmToken)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Best-effort cleanup.
    }
}
