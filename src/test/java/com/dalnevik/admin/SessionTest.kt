/*
 * Exercises the saved-session life cycle through the UI: first launch, restore on relaunch, server
 * failure and rejection, timed token renewal, the unlock overlay, the update prompt and which
 * settings entries each account sees. Token state is read straight from
 * DalneVikSecureSessionStore. Server behaviour is changed mid-test in two ways: by editing
 * server.db under its lock, or by pointing the dalnevik.server system property at a loopback port
 * with nothing on it. relaunch takes the activity through pause, stop and destroy before launching
 * a new one.
 */
package com.dalnevik.admin

import android.Manifest
import android.content.Intent
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionTest : AppHarness() {
    private fun savedToken() = DalneVikSecureSessionStore.load(activity)

    private fun relaunch() {
        controller.pause().stop().destroy()
        launchPastIntro()
    }

    @Test
    fun noSavedSessionOpensLoginAfterIntro() {
        launchPastIntro()
        waitFor("SIGN IN")
    }

    @Test
    fun pendingPushSkipsIntro() {
        // Launching with a notification_type extra skips the intro: the login screen appears with
        // no intro logo on screen.
        launch(Intent().putExtra("notification_type", "test_drive"))
        waitFor("SIGN IN")
        // The extra's value test_drive is kept on the activity as the destination name
        // test_drives.
        assertEquals("test_drives", activity.pendingPushDestination)
        assertTrue(findView(activity.window.decorView) { it.contentDescription == "Example Motors Admin logo" } == null)
    }

    @Test
    fun savedSessionIsRestoredOnRelaunch() {
        launchPastIntro()
        signIn()
        waitFor("Home")
        val first = savedToken()
        relaunch()
        waitFor("Home")
        assertFalse(shows("SIGN IN"))
        // Restoring rotates the saved refresh token.
        assertNotEquals(first, savedToken())
    }

    @Test
    fun unreachableServerOffersRetryThenRestores() {
        launchPastIntro()
        signIn()
        waitFor("Home")
        // Port 1 on the loopback address is used so the relaunch's restore fails to connect. The
        // property is set back to server.url before TRY AGAIN is clicked.
        System.setProperty("dalnevik.server", "http://127.0.0.1:1")
        relaunch()
        waitFor("TRY AGAIN")
        assertTrue(shows("Unable to connect. Your saved login is still available."))
        System.setProperty("dalnevik.server", server.url)
        click("TRY AGAIN")
        waitFor("Home")
    }

    @Test
    fun rejectedSavedSessionClearsStoreAndShowsLogin() {
        launchPastIntro()
        signIn()
        waitFor("Home")
        // Revoking every refresh token under the db lock makes the restore get a refusal rather
        // than a connection failure, and the saved token must then be cleared.
        synchronized(server.db) { server.db.refreshTokens.values.forEach { it.revoked = true } }
        relaunch()
        waitFor("Your session has expired. Please sign in again.")
        assertEquals(null, savedToken())
    }

    @Test
    fun renewalRotatesStoredTokenAndExpiryReturnsToLogin() {
        // Renewal wakes a minute before expiry: a 61 s token is renewed after about a second.
        server.accessLifetimeSeconds = 61
        launchPastIntro()
        signIn()
        waitFor("Home")
        val first = savedToken()
        // The stored token changes once the first renewal rotates it; the test waits up to eight
        // seconds for that.
        waitUntil(8_000) { savedToken() != first }
        // With every token revoked, the next renewal is refused, which must clear the store and
        // return to login.
        synchronized(server.db) { server.db.refreshTokens.values.forEach { it.revoked = true } }
        waitFor("Your session has expired. Please sign in again.", 8_000)
        assertEquals(null, savedToken())
    }

    @Test
    fun unreachableServerDuringRenewalShowsItsMessageUntilALaterRenewal() {
        // Renewal wakes a minute before expiry: a 65 s token is renewed after about five seconds.
        server.accessLifetimeSeconds = 65
        launchPastIntro()
        signIn()
        unlock()
        waitFor("Home")
        System.setProperty("dalnevik.server", "http://127.0.0.1:1")
        // The failed renewal shows its message over Home rather than leaving the signed-in screen.
        waitFor("Unable to reach Harbor Motors. Checking connection...", 15_000)
        assertTrue(shows("Home"))
        val first = savedToken()
        System.setProperty("dalnevik.server", server.url)
        // The renewal tries again 15 s later.
        waitUntil(40_000) { savedToken() != first && !shows("Unable to reach Harbor Motors") }
    }

    @Test
    fun lockOverlayUntilUnlockThenNotificationPermission() {
        launchPastIntro()
        signIn()
        waitFor("UNLOCK SHREE CARS")
        unlock()
        // The notification permission is requested only once the overlay is unlocked. single()
        // also fails the test if that request asked for more than one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single())
    }

    @Test
    fun missingSavedSessionAfterUnlockReturnsToLogin() {
        launchPastIntro()
        signIn()
        waitFor("UNLOCK SHREE CARS")
        // Clearing the store between sign-in and unlock leaves unlock with no session to load.
        DalneVikSecureSessionStore.clear(activity)
        unlock()
        waitFor("Your saved session has expired or is unavailable. Please sign in again.")
    }

    @Test
    fun updatePromptShowsOnResumeUntilLater() {
        // Setting available on the version record makes the version check report an update.
        server.db.appVersion.put("available", true)
        launchPastIntro()
        waitFor("Version 1.2.0 is available.")
        click("Later")
        waitUntil { !shows("Version 1.2.0 is available.") }
    }

    @Test
    fun settingsMenuListsProfitReportsOnlyForAllowedAccount() {
        launchPastIntro()
        signIn("sales", "Sales@123")
        waitFor("Home")
        unlock()
        click("Settings")
        waitFor("My Profile")
        assertTrue(shows("Users"))
        // The limited account still sees Users, but not Profit Reports.
        assertFalse(shows("Profit Reports"))
    }

    @Test
    fun settingsMenuListsProfitReportsForAdmin() {
        launchPastIntro()
        signIn()
        waitFor("Home")
        unlock()
        click("Settings")
        waitFor("Profit Reports")
    }
}
