/*
 * Fetches the Firebase device token and hands it to registerDeviceWithServer. The staff token is
 * captured before the asynchronous fetch. The session is then checked three times, since it can
 * change between steps: before fetching, in the completion listener, and again in
 * registerDeviceWithServer. The function returns before the token arrives.
 */
package com.dalnevik.admin

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import com.dalnevik.admin.core.network.StaffProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun registerFcmToken(
        secureLogoutBusy: MutableState<Boolean>,
        accessToken: MutableState<String?>,
        verifiedStaffProfile: MutableState<StaffProfile?>,
        scope: CoroutineScope,
        context: Context
    ) {
        if (secureLogoutBusy.value) return
        val staffToken = accessToken.value ?: return
        if (verifiedStaffProfile.value == null) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("DalneVikFCM", "Unable to retrieve Firebase device token.")
                return@addOnCompleteListener
            }
            // The result is read only after success is confirmed. A null result becomes empty and
            // is rejected by the blank check below.
            val deviceToken = task.result.orEmpty()
            if (deviceToken.isBlank()) {
                Log.w("DalneVikFCM", "Firebase returned an empty device token.")
                return@addOnCompleteListener
            }
            // The session may have changed while the token was being fetched.
            val stillSignedIn = accessToken.value == staffToken && verifiedStaffProfile.value != null && !secureLogoutBusy.value
            if (stillSignedIn) {
                // The completion listener is not a coroutine, so registration is launched in the
                // caller's scope.
                scope.launch {
                    registerDeviceWithServer(staffToken, context, deviceToken, accessToken, verifiedStaffProfile, secureLogoutBusy)
                }
            }
        }
    }
