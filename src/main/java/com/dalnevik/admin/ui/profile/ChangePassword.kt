/*
 * Runs a password change for a Compose profile screen and writes its progress, outcome and form
 * resets into state holders owned by the caller. It clears the old error and message, marks the
 * screen busy, then calls ProfileApi with the three typed passwords. A success clears the fields
 * and closes the change form, and a failure shows the server's message or fixed text.
 */
package com.dalnevik.admin.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.MobileProfileResult
import com.dalnevik.admin.core.network.ProfileApi
import java.util.concurrent.CancellationException

internal suspend fun changePassword(
    context: Context?,
    accessToken: String,
    onPasswordChanged: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<@JvmSuppressWildcards String?>,
    message: MutableState<@JvmSuppressWildcards String?>,
    currentPassword: MutableState<@JvmSuppressWildcards String>,
    newPassword: MutableState<@JvmSuppressWildcards String>,
    confirmPassword: MutableState<@JvmSuppressWildcards String>,
    changingPassword: MutableState<@JvmSuppressWildcards Boolean>
) {
    busy.value = true
    error.value = null
    message.value = null
    try {
        // A null context makes the !! throw, which the generic catch below turns into the fixed
        // error text.
        when (val result = ProfileApi.changePassword(context!!, accessToken, currentPassword.value, newPassword.value, confirmPassword.value)) {
            is MobileProfileResult.Success -> {
                currentPassword.value = ""
                newPassword.value = ""
                confirmPassword.value = ""
                changingPassword.value = false
                // When re-authentication is required, the callback takes over and no message is
                // set.
                if (result.reauthRequired) onPasswordChanged()
                else message.value = result.message
            }
            is MobileProfileResult.Error -> error.value = result.message
        }
    } catch (exception: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a failure.
        throw exception
    } catch (_: Exception) {
        error.value = "Unable to change password."
    } finally {
        // This runs on every exit, including cancellation, so the busy flag never stays set.
        busy.value = false
    }
}
