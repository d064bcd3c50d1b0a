/*
 * Signs in as the limited account, dismisses its assignment alert and checks afterwards that
 * isRead(4, 2) holds on the server.
 */
package com.dalnevik.admin

import org.junit.Assert.assertTrue
import org.junit.Test

class StaffAlertTest : AppHarness() {
    @Test
    fun assignmentAlertShowsAndDismissClearsIt() {
        launchPastIntro()
        signIn("sales", "Sales@123")
        unlock()
        waitFor("New test drive assigned")
        click("DISMISS")
        waitUntil { !shows("New test drive assigned") }
        assertTrue(isRead(4, 2))
    }
}
