/*
 * Requests a recovery OTP for an email. On success it records the email, resets the reset token,
 * shows a neutral message and switches to the verify screen; on error it shows the API message.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.PasswordRecoveryApi
import com.dalnevik.admin.core.network.RecoveryApiResult

suspend fun sendRecoveryOtpFlow(
    context: Context?,
    email: String,
    recoveryEmail: MutableState<String>,
    resetToken: MutableState<String>,
    recoveryMessage: MutableState<String?>,
    currentScreen: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        // A null context throws here, and with no catch the exception propagates once finally has
        // run.
        when (val result = PasswordRecoveryApi.sendOtp(context!!, email)) {
            is RecoveryApiResult.Success -> {
                recoveryEmail.value = email
                resetToken.value = ""
                recoveryMessage.value =
                    "If this email is registered, check the email for your OTP."
                currentScreen.value = "verify"
            }
            is RecoveryApiResult.Error -> recoveryMessage.value = result.message
        }
    } finally {
        // Runs on every exit, so the loading flag never stays set.
        isLoading.value = false
    }
}
