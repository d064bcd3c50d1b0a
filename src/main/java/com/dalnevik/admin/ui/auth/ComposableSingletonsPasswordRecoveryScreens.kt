/*
 * Holds composable lambdas for the password recovery flow, each created once when the object
 * initializes and then shared. There are hint texts for the email, OTP and new-password fields,
 * and row-scoped labels for the back, resend and back-to-login actions, colored with RecoveryBlack
 * or RecoveryRed. There are also four lambdas that render the forgot-password, OTP verification,
 * reset and success screens with handlers that do nothing.
 */
package com.dalnevik.admin.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsPasswordRecoveryScreens {
  internal val emailHint: @Composable () -> Unit = {
    Text(
      text = "Enter your registered email"
    )
  }

  /**
   * Because of the RowScope receiver, this label fits only slots that supply a RowScope, like the
   * other action labels here.
   */
  internal val backToLoginText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Back to Login",
      color = RecoveryBlack
    )
  }

  /**
   * This is only hint text; nothing here checks that the OTP has six digits.
   */
  internal val otpHint: @Composable () -> Unit = {
    Text(
      text = "Enter 6-digit OTP"
    )
  }

  internal val resendOtpText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Resend OTP",
      color = RecoveryRed,
      fontWeight = FontWeight.Bold
    )
  }

  internal val verifyOtpBackText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Back",
      color = RecoveryBlack
    )
  }

  internal val newPasswordHint: @Composable () -> Unit = {
    Text(
      text = "Enter new password"
    )
  }

  internal val confirmPasswordHint: @Composable () -> Unit = {
    Text(
      text = "Confirm new password"
    )
  }

  /**
   * Same content as the earlier Back label, held as a separate value.
   */
  internal val resetPasswordBackText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Back",
      color = RecoveryBlack
    )
  }

  internal val forgotPasswordScreen: @Composable () -> Unit = {
    val onBackToLogin: () -> Unit = {}
    val onSendOtp: (String) -> Unit = { _ -> }
    ForgotPasswordScreen(
      onBackToLogin,
      onSendOtp
    )
  }

  /**
   * The verification screen gets a fixed sample email as its first argument, alongside no-op
   * back, verify and resend handlers.
   */
  internal val verifyOtpScreen: @Composable () -> Unit = {
    val onBack: () -> Unit = {}
    val onVerifyOtp: (String) -> Unit = { _ -> }
    val onResendOtp: () -> Unit = {}
    VerifyOtpScreen(
      "staff@example.com",
      onBack,
      onVerifyOtp,
      onResendOtp
    )
  }

  internal val resetPasswordScreen: @Composable () -> Unit = {
    val onBack: () -> Unit = {}
    val onResetPassword: (String, String) -> Unit = { _, _ -> }
    ResetPasswordScreen(
      onBack,
      onResetPassword
    )
  }

  /**
   * The success screen takes just one callback, here a no-op, for returning to login.
   */
  internal val passwordResetSuccessScreen: @Composable () -> Unit = {
    val onBackToLogin: () -> Unit = {}
    PasswordResetSuccessScreen(
      onBackToLogin
    )
  }
}
