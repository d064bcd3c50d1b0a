/*
 * Chooses the next prompt for signed-in staff once startup is hidden: device unlock first, then
 * notification permission only after unlock.
 */
package com.dalnevik.admin

import androidx.compose.runtime.MutableState

internal fun deviceUnlockAndNotificationCheck(
    isStaffSignedIn: Boolean,
    activity: MainActivity,
    showStartup: MutableState<Boolean>,
    askNotificationPermissionAfterUnlock: MutableState<Boolean>
) {
    when {
        isStaffSignedIn &&
            !activity.deviceUnlocked &&
            !showStartup.value -> activity.requestDeviceUnlock()

        isStaffSignedIn &&
            activity.deviceUnlocked &&
            askNotificationPermissionAfterUnlock.value &&
            !showStartup.value -> {
            // The flag is reset before requesting, so later calls do not prompt again.
            askNotificationPermissionAfterUnlock.value = false
            activity.requestNotificationPermissionIfNeeded()
        }
    }
}
