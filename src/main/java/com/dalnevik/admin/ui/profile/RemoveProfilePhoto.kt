/*
 * Removes the profile photo through ProfileApi and writes the outcome into Compose state holders
 * that the caller owns. It clears error and message first, keeps busy true for the whole call and
 * clears busy in finally.
 */
package com.dalnevik.admin.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalnevik.admin.core.network.MobileProfileResult
import com.dalnevik.admin.core.network.MobileStaffProfile
import com.dalnevik.admin.core.network.ProfileApi

import java.util.concurrent.CancellationException

internal suspend fun removeProfilePhoto(context: Context?, accessToken: String, busy: MutableState<Boolean>, error: MutableState<String?>, message: MutableState<String?>, onProfileUpdated: (MobileStaffProfile) -> Unit, profile: MutableState<MobileStaffProfile?>, profileReload: MutableIntState, photoRevision: MutableIntState) {
    busy.value = true; error.value = null; message.value = null
    try {
        // A null context makes !! throw, which ends in the generic error. Cancellation is rethrown
        // so the coroutine still stops.
        when (val res = ProfileApi.removeProfileImage(context!!, accessToken)) {
            is MobileProfileResult.Success -> {
                val p = res.profile
                // If no profile comes back, bumping profileReload is the only change observers
                // see.
                if (p != null) { profile.value = p; onProfileUpdated(p) } else { profileReload.intValue++ }
                // photoRevision changes on every success.
                photoRevision.intValue++; message.value = "Profile photo removed successfully."
            }
            is MobileProfileResult.Error -> error.value = res.message
        }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { error.value = "Unable to remove profile photo." }
    finally { busy.value = false }
}
