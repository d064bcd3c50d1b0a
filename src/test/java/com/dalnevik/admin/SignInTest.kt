/*
 * Checks that a refused sign-in keeps the login form with its error, and that a later correct
 * sign-in reaches Home.
 */
package com.dalnevik.admin

import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppHarness() {
    @Test
    fun wrongPasswordStaysOnLoginThenSignInOpensDashboard() {
        launchPastIntro()
        signIn(password = "wrong")
        waitFor("Invalid username, password or account access.")
        assertTrue(shows("Enter your password"))
        signIn()
        waitFor("Home")
        unlock()
    }
}
