/*
 * Hides the startup screen at once when a push destination is waiting to be opened.
 */
package com.dalnevik.admin

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.clearStartupOnPendingPush(
    showStartup: MutableState<Boolean>
) {
    if (pendingPushDestination != null) {
        showStartup.value = false
    }
}
