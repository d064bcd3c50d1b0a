/*
 * Asks the password-recovery service to resend the OTP for the email held in state, then writes a
 * message for the user into shared Compose state and clears the loading flag afterwards.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.PasswordRecoveryApi
import com.dalnevik.admin.core.network.RecoveryApiResult

internal suspend fun resendOtp(
    context: Context?,
    recoveryEmail: MutableState<String>,
    recoveryMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // A null context throws here before any request is made; the finally block still clears
        // isLoading, but recoveryMessage keeps its previous value.
        when (val result = PasswordRecoveryApi.resendOtp(context!!, recoveryEmail.value)) {
            is RecoveryApiResult.Success ->
                recoveryMessage.value = "If another OTP request is allowed, a new verification email will be sent."
            is RecoveryApiResult.Error -> recoveryMessage.value = result.message
        }
    } finally {
        isLoading.value = false
    }
}
