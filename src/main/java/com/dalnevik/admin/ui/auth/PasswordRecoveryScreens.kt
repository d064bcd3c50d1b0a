package com.dalnevik.admin.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val RecoveryRed = Color(0xFFED2426)
internal val RecoveryBlack = Color(0xFF101828)
internal val RecoveryMuted = Color(0xFF667085)

/**
 * Step 1 of recovery: the typed email goes to onSendOtp; sending, loading and the message belong
 * to the caller.
 */
@Composable
fun ForgotPasswordScreen(
    onBackToLogin: () -> Unit,
    onSendOtp: (String) -> Unit,
    isLoading: Boolean = false,
    message: String? = null
) {
    var email by rememberSaveable { mutableStateOf("") }

    RecoveryLayout(
        title = "Forgot Password",
        subtitle = "Enter the email registered to your staff account and we will send you an OTP."
    ) {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsPasswordRecoveryScreens.emailHint,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        RecoveryMessage(message)
        RecoveryButton("SEND OTP", isLoading) { onSendOtp(email) }
        TextButton(
            onClick = onBackToLogin,
            enabled = !isLoading,
            content = ComposableSingletonsPasswordRecoveryScreens.backToLoginText
        )
    }
}

/**
 * Step 2 of recovery: the typed OTP for [email] goes to onVerifyOtp; resending and going back are
 * the caller's.
 */
@Composable
fun VerifyOtpScreen(
    email: String,
    onBack: () -> Unit,
    onVerifyOtp: (String) -> Unit,
    onResendOtp: () -> Unit,
    isLoading: Boolean = false,
    message: String? = null
) {
    var otp by rememberSaveable { mutableStateOf("") }

    RecoveryLayout(
        title = "Verify OTP",
        subtitle = "Enter the OTP sent to $email."
    ) {
        OutlinedTextField(
            value = otp,
            onValueChange = { otp = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsPasswordRecoveryScreens.otpHint,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        RecoveryMessage(message)
        RecoveryButton("VERIFY OTP", isLoading) { onVerifyOtp(otp) }
        TextButton(
            onClick = onResendOtp,
            enabled = !isLoading,
            content = ComposableSingletonsPasswordRecoveryScreens.resendOtpText
        )
        TextButton(
            onClick = onBack,
            enabled = !isLoading,
            content = ComposableSingletonsPasswordRecoveryScreens.verifyOtpBackText
        )
    }
}

/**
 * Step 3 of recovery: both typed passwords go to onResetPassword as typed; the server compares
 * them.
 */
@Composable
fun ResetPasswordScreen(
    onBack: () -> Unit,
    onResetPassword: (String, String) -> Unit,
    isLoading: Boolean = false,
    message: String? = null
) {
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }

    RecoveryLayout(
        title = "Reset Password",
        subtitle = "Choose a new password for your staff account."
    ) {
        OutlinedTextField(
            value = newPassword,
            onValueChange = { newPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsPasswordRecoveryScreens.newPasswordHint,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Spacer(modifier = Modifier.height(14.dp))
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = { confirmPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsPasswordRecoveryScreens.confirmPasswordHint,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        RecoveryMessage(message)
        RecoveryButton("RESET PASSWORD", isLoading) { onResetPassword(newPassword, confirmPassword) }
        TextButton(
            onClick = onBack,
            enabled = !isLoading,
            content = ComposableSingletonsPasswordRecoveryScreens.resetPasswordBackText
        )
    }
}

/**
 * Last step of recovery: confirms the new password and offers the way back to sign in.
 */
@Composable
fun PasswordResetSuccessScreen(
    onBackToLogin: () -> Unit
) {
    RecoveryLayout(
        title = "Password Reset Successful",
        subtitle = "Your password has been changed. Sign in with your new password."
    ) {
        RecoveryButton("BACK TO LOGIN", false, onBackToLogin)
    }
}

@Composable
private fun RecoveryLayout(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = RecoveryBlack,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = subtitle,
            color = RecoveryMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(28.dp))
        content()
    }
}

@Composable
private fun RecoveryMessage(message: String?) {
    if (!message.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = message,
            color = RecoveryBlack,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun RecoveryButton(label: String, isLoading: Boolean, onClick: () -> Unit) {
    Spacer(modifier = Modifier.height(20.dp))
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = RecoveryRed)
    ) {
        Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    }
    Spacer(modifier = Modifier.height(8.dp))
}
