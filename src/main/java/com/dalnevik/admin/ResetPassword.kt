/*
 * Sends the new password together with the reset token stored by submitOtp. On success it clears
 * the recovery state and switches currentScreen to "success"; on error it shows the returned
 * message. The loading flag is cleared on every path.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.PasswordRecoveryApi
import com.dalnevik.admin.core.network.RecoveryApiResult

internal suspend fun submitNewPassword(
    context: Context?,
    newPassword: String,
    confirmPassword: String,
    resetToken: MutableState<String>,
    recoveryEmail: MutableState<String>,
    recoveryMessage: MutableState<String?>,
    currentScreen: MutableState<String>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // Both passwords are passed through as given, and this function does not compare them.
        when (val result = PasswordRecoveryApi.resetPassword(context!!, resetToken.value, newPassword, confirmPassword)) {
            is RecoveryApiResult.Success -> {
                // clearRecovery gets the email, token and message states before the screen
                // changes.
                clearRecovery(recoveryEmail, resetToken, recoveryMessage)
                currentScreen.value = "success"
            }
            is RecoveryApiResult.Error -> recoveryMessage.value = result.message
        }
    } finally {
        isLoading.value = false
    }
}
