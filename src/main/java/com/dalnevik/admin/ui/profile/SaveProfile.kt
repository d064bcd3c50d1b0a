/*
 * Saves edited staff profile fields for a Compose screen through caller-owned MutableState
 * holders. It builds a MobileProfileUpdate from the six form fields and sends it with
 * ProfileApi.updateProfile. On success it stores any returned profile, refills the form from it
 * and notifies the caller. Server errors show their message, other exceptions show fixed text,
 * cancellation is rethrown and busy is cleared in finally.
 */
package com.dalnevik.admin.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.MobileProfileResult
import com.dalnevik.admin.core.network.MobileProfileUpdate
import com.dalnevik.admin.core.network.MobileStaffProfile
import com.dalnevik.admin.core.network.ProfileApi
import java.util.concurrent.CancellationException

internal suspend fun saveProfile(
    context: Context?,
    accessToken: String,
    busy: MutableState<Boolean>,
    message: MutableState<@JvmSuppressWildcards String?>,
    error: MutableState<@JvmSuppressWildcards String?>,
    firstName: MutableState<@JvmSuppressWildcards String>,
    lastName: MutableState<@JvmSuppressWildcards String>,
    username: MutableState<@JvmSuppressWildcards String>,
    email: MutableState<@JvmSuppressWildcards String>,
    phone: MutableState<@JvmSuppressWildcards String>,
    designation: MutableState<@JvmSuppressWildcards String>,
    onProfileUpdated: (MobileStaffProfile) -> Unit,
    profile: MutableState<@JvmSuppressWildcards MobileStaffProfile?>,
    editing: MutableState<@JvmSuppressWildcards Boolean>
) {
    busy.value = true
    message.value = null
    error.value = null
    try {
        // The arguments are positional, so their order must match the MobileProfileUpdate
        // constructor's parameter order.
        val nextProfile = MobileProfileUpdate(
            firstName.value,
            lastName.value,
            username.value,
            email.value,
            phone.value,
            designation.value
        )
        // A null context makes the !! throw, which is reported as "Unable to save your profile."
        when (val result = ProfileApi.updateProfile(context!!, accessToken, nextProfile)) {
            is MobileProfileResult.Success -> {
                result.profile?.let { saved ->
                    profile.value = saved
                    // Refilling from the saved profile makes the fields show what the server
                    // returned rather than what was typed.
                    populateForm(firstName, lastName, username, email, phone, designation, saved)
                    onProfileUpdated(saved)
                }
                // Editing closes and the success message shows even when the server returned no
                // profile.
                editing.value = false
                message.value = "Your profile has been updated successfully."
            }
            is MobileProfileResult.Error -> error.value = result.message
        }
    } catch (exception: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a failure.
        throw exception
    } catch (_: Exception) {
        error.value = "Unable to save your profile."
    } finally {
        busy.value = false
    }
}
