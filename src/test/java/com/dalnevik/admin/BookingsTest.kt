/*
 * Exercises the bookings list and a booking's detail through the app as a user would. Each test
 * starts from openBookings, acts only through visible labels, and then checks both the messages on
 * screen and the booking and car rows the server stored. Status changes on a booking also move the
 * linked car's status, and an open payment form disables the other navigation entries until the
 * form is left.
 */
package com.dalnevik.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The bookings screen against the stand-in. A tall phone keeps every row composed. */
@Config(qualifiers = "w411dp-h2000dp")
class BookingsTest : EnquiryHarness() {
    /**
     * Every test opens the same screen, so the seeded bookings are all it starts from.
     */
    private fun openBookings() = openEnquiryScreen("Bookings", "Arjun Menon")

    @Test
    fun listShowsSeededBookingsAndFiltersByStatus() {
        openBookings()
        assertTrue(shows("Kiran Shetty") && shows("Priya Nair"))
        click("Completed")
        // Filtering is applied asynchronously: waiting for the other booking to disappear keeps
        // the next assertions from reading the unfiltered list.
        waitUntil { !shows("Kiran Shetty") }
        assertTrue(shows("Arjun Menon"))
        assertFalse(shows("Priya Nair"))
    }

    @Test
    fun assigningStaffWithNoteSavesBoth() {
        openBookings()
        click("Kiran Shetty")
        waitFor("Admin notes")
        click("Ravi Kumar")
        type("Admin notes", "Prefers Saturday delivery.")
        click("SAVE")
        waitFor("Booking updated.")
        // Both fields are read back from the stored booking 1, so the test passes only if a single
        // save wrote the staff id 2 and the note together.
        assertEquals(2L, stored("bookings", 1)!!.optLong("assigned_to"))
        assertEquals("Prefers Saturday delivery.", stored("bookings", 1)!!.optString("admin_notes"))
    }

    @Test
    fun receivingAnAdvanceRecordsItsAmount() {
        openBookings()
        click("Kiran Shetty")
        waitFor("RECEIVE ADVANCE")
        click("RECEIVE ADVANCE")
        type("Advance amount (₹)", "50000")
        click("UPI")
        type("Payment reference", "UPI-7781")
        click("RECORD ADVANCE")
        // The amount typed as 50000 comes back formatted with two decimals, both in the message
        // and in the stored field.
        waitFor("Advance of ₹50000.00 recorded.")
        val booking = stored("bookings", 1)!!
        assertEquals("50000.00", booking.optString("advance_amount"))
        // Recording an advance changes two rows: the booking becomes advance_received and car 1
        // becomes reserved.
        assertEquals("advance_received", booking.optString("status"))
        assertEquals("reserved", stored("cars", 1)!!.optString("status"))
        // Once the advance is recorded and the form has closed, navigation is released again.
        assertFalse(disabled("Enquiry"))
    }

    @Test
    fun completingTheSaleMarksBookingAndCarSold() {
        openBookings()
        click("Priya Nair")
        waitFor("COMPLETE SALE")
        click("COMPLETE SALE")
        type("Final selling price (₹)", "600000")
        type("Amount received now (₹)", "575000")
        click("Bank Transfer")
        click("CONFIRM SALE")
        // The message names the car by stock ID, and the check below reads the same car as row 3.
        waitFor("Sale completed. STK-003 is now sold.")
        assertEquals("completed", stored("bookings", 2)!!.optString("status"))
        assertEquals("sold", stored("cars", 3)!!.optString("status"))
    }

    @Test
    fun navigationIsLockedWhileAPaymentFormIsOpenAndReleasedAfterLeaving() {
        openBookings()
        assertFalse(disabled("Enquiry"))
        click("Kiran Shetty")
        waitFor("RECEIVE ADVANCE")
        click("RECEIVE ADVANCE")
        waitFor("RECORD ADVANCE")
        // While the advance form is open, the Enquiry entry reports itself disabled.
        assertTrue(disabled("Enquiry"))
        click("Back")
        // Leaving the form is asynchronous, so the lock is checked only after the form's button is
        // gone.
        waitUntil { !shows("RECORD ADVANCE") }
        assertFalse(disabled("Enquiry"))
    }
}
