/*
 * Checks the user's OTP against the email in state. A successful response must carry a non-blank
 * reset_token, which is stored in resetToken for submitNewPassword before currentScreen moves to
 * "reset". Any other outcome leaves the screen where it is and shows a message.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.PasswordRecoveryApi
import com.dalnevik.admin.core.network.RecoveryApiResult

internal suspend fun submitOtp(
    context: Context?,
    otp: String,
    recoveryEmail: MutableState<String>,
    resetToken: MutableState<String>,
    recoveryMessage: MutableState<String?>,
    currentScreen: MutableState<String>,
    isLoading: MutableState<Boolean>,
) {
    try {
        when (val result = PasswordRecoveryApi.verifyOtp(context!!, recoveryEmail.value, otp)) {
            is RecoveryApiResult.Success -> {
                // With org.json, optString gives an empty string when the key is missing, so a
                // Success without the field ends up in the incomplete-response branch.
                val token = result.data.optString("reset_token")
                if (token.isNotBlank()) {
                    resetToken.value = token
                    // This clears any earlier error so that it does not carry over to the reset
                    // screen.
                    recoveryMessage.value = null
                    currentScreen.value = "reset"
                } else {
                    // Without a token the reset step could not proceed, so the user stays on the
                    // OTP screen.
                    recoveryMessage.value = "Verification response was incomplete. Please try again."
                }
            }
            is RecoveryApiResult.Error -> recoveryMessage.value = result.message
        }
    } finally {
        // The loading flag is cleared even when the request fails with an exception
        isLoading.value = false
    }
}
