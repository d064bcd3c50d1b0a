/*
 * Sends a Firebase device token to the server under the caller's staff token and logs the result.
 * Failures are only logged and are not retried.
 */
package com.dalnevik.admin

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.SellCarApi
import com.dalnevik.admin.core.network.SellCarResult
import com.dalnevik.admin.core.network.StaffProfile

internal suspend fun registerDeviceWithServer(
        staffToken: String,
        context: Context,
        fcmToken: String,
        accessToken: MutableState<String?>,
        verifiedStaffProfile: MutableState<StaffProfile?>,
        secureLogoutBusy: MutableState<Boolean>,
    ) {
        // Runs only if the session still uses staffToken, still has a verified profile and no
        // secure logout is underway.
        if (accessToken.value != staffToken || verifiedStaffProfile.value == null || secureLogoutBusy.value) return
        when (val result = SellCarApi.registerDevice(context, staffToken, fcmToken)) {
            is SellCarResult.Success -> Log.i("DalneVikFCM", "Firebase device registered with Django.")
            is SellCarResult.Error -> Log.w("DalneVikFCM", "Device registration failed: ${result.message}")
        }
    }
