package com.dalnevik.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : AppHarness() {
    @Test
    fun signInOpensDashboardAndWrongPasswordStays() {
        launchPastIntro()
        signIn(password = "wrong")
        waitUntil { !activity.isFinishing && shows("SIGN IN") && texts().size > 3 && currentError() != null }
        assertEquals("login", screenOf())
        signIn()
        waitFor("Home")
        unlock()
        assertNotNull(activity)
    }

    private fun currentError() = texts().firstOrNull { it.contains("nvalid") || it.contains("incorrect") }
    private fun screenOf() = if (shows("Enter your password")) "login" else "other"
}
