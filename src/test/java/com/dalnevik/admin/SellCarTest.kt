/*
 * Drives the sell-car enquiry screen through the UI and checks what is shown against the server's
 * stored sell_car records afterwards. openSellCar waits for a seeded customer name before each
 * test goes on. enquiry reads a record back by id, and its !! makes a missing record fail the test
 * at once.
 */
package com.dalnevik.admin

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sell car requests screen against the stand-in. A tall phone keeps every row composed. */
@Config(qualifiers = "w411dp-h2000dp")
class SellCarTest : EnquiryHarness() {
    private fun openSellCar() = openEnquiryScreen("Sell Car", "Divya Pillai")

    private fun enquiry(id: Long) = stored("sell_car", id)!!

    @Test
    fun listShowsSeededEnquiriesAndFiltersByStatus() {
        openSellCar()
        assertTrue(shows("Sell Car Requests") && shows("Rahul Verma"))
        // Choosing the status filter hides customers in other statuses; the waitUntil waits for
        // the list to redraw before the remaining row is checked.
        click("Inspection Scheduled")
        waitUntil { !shows("Rahul Verma") }
        assertTrue(shows("Divya Pillai"))
    }

    @Test
    fun savingAssigneeAndNotesStoresThem() {
        openSellCar()
        click("Rahul Verma")
        waitFor("Internal Notes")
        click("Ravi Kumar")
        type("Internal Notes", "Asked for service records.")
        click("SAVE")
        waitFor("Enquiry updated.")
        // The assertion expects the chosen assignee's account id, 2, in assigned_to.
        assertEquals(2L, enquiry(1).optLong("assigned_to"))
        assertEquals("Asked for service records.", enquiry(1).optString("admin_notes"))
    }

    @Test
    fun inspectionWithDateAndTimeThenOfferWithAmountAreStored() {
        openSellCar()
        click("Rahul Verma")
        waitFor("Move to")
        click("Inspection Scheduled")
        type("Inspection date (YYYY-MM-DD)", "2026-12-20")
        type("Inspection time (HH:MM)", "10:30")
        click("UPDATE STATUS")
        waitFor("Status updated to Inspection Scheduled.")
        // The stored status is the snake_case code, while the success message shows its label.
        assertEquals("inspection_scheduled", enquiry(1).optString("status"))
        assertEquals("2026-12-20", enquiry(1).optString("inspection_date"))
        assertEquals("10:30", enquiry(1).optString("inspection_time"))
        // The next status choice appears only after the screen redraws for the new status, so the
        // test waits for it before clicking.
        waitFor("Offer Made")
        click("Offer Made")
        type("Offer amount (₹)", "980000")
        click("UPDATE STATUS")
        waitFor("Status updated to Offer Made.")
        assertEquals("offer_made", enquiry(1).optString("status"))
        // The typed whole amount is stored with two decimal places, so 980000 is read back as
        // 980000.00.
        assertEquals("980000.00", enquiry(1).optString("offer_amount"))
        // After the offer is made, no further status update is offered on this screen.
        assertFalse(shows("UPDATE STATUS"))
    }

    @Test
    fun callDialsTheCustomer() {
        openSellCar()
        click("Divya Pillai")
        waitFor("CALL")
        click("CALL")
        // Started activities are drained one at a time until the first dial intent, skipping any
        // launched before it. If none is queued, the sequence ends at null and first throws, which
        // fails the test.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        assertEquals("tel:+919740088888", started.dataString)
    }
}
