/*
 * Uploads the image at selectedUri through ProfileApi and reflects the result in state holders
 * that the caller owns. It follows the same steps as removeProfilePhoto: reset message and error,
 * raise busy, apply Success or Error, then lower busy.
 */
package com.dalnevik.admin.ui.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalnevik.admin.core.network.MobileProfileResult
import com.dalnevik.admin.core.network.MobileStaffProfile
import com.dalnevik.admin.core.network.ProfileApi

import java.util.concurrent.CancellationException

internal suspend fun uploadProfilePhoto(
    context: Context?,
    accessToken: String,
    selectedUri: Uri,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    onProfileUpdated: (MobileStaffProfile) -> Unit,
    profile: MutableState<MobileStaffProfile?>,
    profileReload: MutableIntState,
    photoRevision: MutableIntState
) {
    // busy is cleared in finally, so it drops after a success, an Error, an exception or
    // cancellation.
    busy.value = true
    message.value = null
    error.value = null
    try {
        // context!! throws on null, and the generic catch turns that into the error text.
        // CancellationException is rethrown, so a cancelled upload is not reported as a failure.
        when (val result = ProfileApi.updateProfileImage(context!!, accessToken, selectedUri)) {
            is MobileProfileResult.Success -> {
                val updated = result.profile
                // A response without a profile only increments profileReload.
                if (updated != null) { profile.value = updated; onProfileUpdated(updated) } else { profileReload.intValue++ }
                photoRevision.intValue++; message.value = "Profile photo updated successfully."
            }
            is MobileProfileResult.Error -> error.value = result.message
        }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { error.value = "Unable to upload the profile photo." }
    finally { busy.value = false }
}
