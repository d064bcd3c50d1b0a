/*
 * Checks the notification centre end to end: the bell's unread count, opening a booking
 * notification and where that leads. The extension helpers read the server's read_by list under
 * the database lock and detect the selected bottom tab from its text colour.
 */
package com.dalnevik.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationCentreTest : AppHarness() {
    @Test
    fun openingANotificationMarksItReadAndOpensItsScreen() {
        launchPastIntro()
        signIn()
        unlock()
        waitFor("Available cars")
        // The bell carries the unread count.
        waitUntil { texts().let { it[it.indexOf("Notifications") + 1] == "2" } }
        click("Notifications")
        waitFor("2 unread notifications")

        // The older of the two unread items is the booking; its OPEN ENQUIRY is the last one.
        assertTrue(shows("New booking"))
        // This taps the booking's OPEN ENQUIRY.
        click("OPEN ENQUIRY")
        waitUntil { !shows("unread notifications") }
        // Notification 2 must now list admin account 1 as having read it.
        assertTrue(isRead(2, 1))
        waitUntil { enquiryTabSelected() }
        assertFalse(shows("Available cars"))
    }
}

/**
 * A missing read_by array counts as unread, because a null comparison with true yields false.
 */
internal fun AppHarness.isRead(notificationId: Long, accountId: Long) = synchronized(server.db) {
    server.db.notifications.first { it.optLong("id") == notificationId }.optJSONArray("read_by")
        ?.let { ids -> (0 until ids.length()).any { ids.optLong(it) == accountId } } == true
}

/** The bottom bar draws the tab of the open screen's group in red. */
internal fun AppHarness.enquiryTabSelected(): Boolean {
    (findView(activity.window.decorView) { it is ViewRootForTest } as ViewRootForTest).measureAndLayoutForTest()
    // The last node with the text Enquiry is taken to be the bottom bar's tab.
    val tab = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Enquiry" } == true }
    val layouts = mutableListOf<TextLayoutResult>()
    // The action fills layouts with the tab text's layout, and the colour in its style is compared
    // with the selected colour.
    tab.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
    return layouts.firstOrNull()?.layoutInput?.style?.color == Color(0xFFED2426)
}
