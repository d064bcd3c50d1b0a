/*
 * Tests password recovery: an OTP is requested by email and then either verified to reset the
 * password or rejected. The code is read from the server's stored OTPs, so the test can enter the
 * right one or one that surely differs.
 */
package com.dalnevik.admin

import org.junit.Test

class PasswordRecoveryTest : AppHarness() {
    private fun requestOtp() {
        launchPastIntro()
        waitFor("Forgot Password?")
        click("Forgot Password?")
        type("Enter your registered email", "admin@example.com")
        click("SEND OTP")
        waitFor("Enter 6-digit OTP")
    }

    @Test
    fun resetPasswordThenSignInWithIt() {
        requestOtp()
        // The server keeps each issued code keyed by email, so the test reads the real code.
        val otp = synchronized(server.db) { server.db.otps.getValue("admin@example.com").code }
        type("Enter 6-digit OTP", otp)
        click("VERIFY OTP")
        waitFor("Enter new password")
        type("Enter new password", "Fresh@2026")
        type("Confirm new password", "Fresh@2026")
        click("RESET PASSWORD")
        waitFor("BACK TO LOGIN")
        click("BACK TO LOGIN")
        signIn("admin", "Fresh@2026")
        waitFor("Home")
    }

    @Test
    fun wrongOtpKeepsVerifyScreenWithServerMessage() {
        requestOtp()
        val otp = synchronized(server.db) { server.db.otps.getValue("admin@example.com").code }
        // Chooses whichever of two fixed codes differs from the real one, so the code entered is
        // always wrong.
        type("Enter 6-digit OTP", if (otp == "000000") "111111" else "000000")
        click("VERIFY OTP")
        waitFor("Invalid verification code.")
        // The test stays on the verify screen.
        waitFor("VERIFY OTP")
    }
}
