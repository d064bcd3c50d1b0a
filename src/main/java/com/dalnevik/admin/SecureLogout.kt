/*
 * Ends a staff session: with an access token present, it revokes the refresh token if one exists
 * and then queues removal of this device's push token. The busy flag is cleared in finally, even
 * if revocation throws.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import com.dalnevik.admin.core.network.StaffLogoutApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun secureLogout(
    oldAccess: String?,
    oldRefresh: String?,
    context: Context,
    coroutineScope: CoroutineScope,
    secureLogoutBusy: MutableState<Boolean>
) {
    try {
        if (!oldAccess.isNullOrBlank()) {
            if (!oldRefresh.isNullOrBlank()) {
                StaffLogoutApi.revokeRefresh(context, oldAccess, oldRefresh)
            }
            // The listener fires after the FCM token lookup completes, so unregistration runs
            // later in coroutineScope, after this function has returned.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
                if (!fcmToken.isNullOrBlank()) {
                    coroutineScope.launch { unregisterOldDevice(context, oldAccess, fcmToken) }
                }
            }
        }
    } finally {
        secureLogoutBusy.value = false
    }
}
