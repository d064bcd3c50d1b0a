/*
 * Signs in through the UI and checks that a refresh token was saved. It then signs out, and
 * requires the saved token to be cleared and the server to answer the old token with
 * SessionExpired.
 */
package com.dalnevik.admin

import com.dalnevik.admin.core.network.MobileTokenRefreshApi
import com.dalnevik.admin.core.network.MobileTokenRefreshResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class LogoutTest : AppHarness() {
    @Test
    fun powerButtonRevokesTheRefreshTokenAndShowsLogin() {
        launchPastIntro()
        signIn()
        unlock()
        waitFor("Available cars")
        val saved = runBlocking { loadSavedRefreshToken(activity) }
        assertNotNull(saved)

        click("Sign out")
        waitFor("Enter your password")
        assertNull(runBlocking { loadSavedRefreshToken(activity) })
        // The token captured before sign-out must now be refused by the server.
        assertEquals(MobileTokenRefreshResult.SessionExpired, runBlocking { MobileTokenRefreshApi.refresh(activity, saved!!) })
    }
}
