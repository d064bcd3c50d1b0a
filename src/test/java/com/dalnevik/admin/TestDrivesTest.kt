/*
 * Drives the test drive enquiry screen through the UI and checks the server's test_drives records
 * and notifications afterwards. drive returns null for a missing record, which the delete test
 * relies on; the other tests add !! themselves. openTestDrives waits for a seeded customer name
 * before each test goes on.
 */
package com.dalnevik.admin

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The test drive requests screen against the stand-in. A tall phone keeps every row composed. */
@Config(qualifiers = "w411dp-h2000dp")
class TestDrivesTest : EnquiryHarness() {
    private fun openTestDrives() = openEnquiryScreen("Test Drives", "Sana Khan")

    private fun drive(id: Long) = stored("test_drives", id)

    @Test
    fun listShowsSeededDrivesAndSearchNarrowsIt() {
        openTestDrives()
        assertTrue(shows("Test Drive Requests") && shows("Neha Joshi") && shows("Vikram Das"))
        // Searching by car name keeps only the matching row; the waitUntil waits for the list to
        // redraw before the rest is checked.
        type("Search customer, phone or car", "Creta")
        waitUntil { !shows("Neha Joshi") }
        assertTrue(shows("Vikram Das"))
        assertFalse(shows("Sana Khan"))
    }

    @Test
    fun confirmedStatusChangeIsStored() {
        openTestDrives()
        click("Neha Joshi")
        waitFor("Quick status")
        click("Confirmed")
        // A quick status change asks for confirmation first, so nothing is stored until CONFIRM is
        // clicked.
        waitFor("This will update the enquiry status in Django.")
        click("CONFIRM")
        waitFor("Status updated to Confirmed.")
        assertEquals("confirmed", drive(1)!!.optString("status"))
    }

    @Test
    fun assigningAndNotingSavesBothAndAlertsTheAssignee() {
        openTestDrives()
        click("Neha Joshi")
        waitFor("EDIT ASSIGNMENT")
        click("EDIT ASSIGNMENT")
        click("Ravi Kumar")
        type("Internal notes", "Bring the RC copy.")
        click("APPLY")
        waitFor("Test drive enquiry updated.")
        assertEquals(2L, drive(1)!!.optLong("assigned_to"))
        assertEquals("Bring the RC copy.", drive(1)!!.optString("admin_notes"))
        // The assignee's alert is looked for in server.db.notifications under its lock: an
        // assignment entry for recipient 2 and enquiry 1.
        assertTrue(synchronized(server.db) {
            server.db.notifications.any { it.optString("kind") == "assignment" && it.optLong("recipient_id") == 2L && it.optLong("enquiry_id") == 1L }
        })
    }

    @Test
    fun deletingAfterConfirmationRemovesTheEnquiry() {
        openTestDrives()
        click("Vikram Das")
        waitFor("DELETE ENQUIRY")
        click("DELETE ENQUIRY")
        waitFor("Delete Test Drive Enquiry?")
        click("DELETE")
        waitFor("Test drive enquiry deleted.")
        // The deleted enquiry has id 2, so reading it back gives null.
        assertNull(drive(2))
        // The list must then redraw without the deleted row while keeping the others.
        waitUntil { shows("Sana Khan") && !shows("Vikram Das") }
    }

    @Test
    fun callDialsTheCustomer() {
        openTestDrives()
        click("Sana Khan")
        waitFor("Call")
        click("Call")
        // Started activities are drained until the first dial intent. If no dial intent is queued,
        // first throws and the test fails.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        assertEquals("tel:+919880066666", started.dataString)
    }
}
