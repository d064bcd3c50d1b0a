/*
 * Feeds data-only RemoteMessages straight into the app's Firebase messaging service and inspects
 * what Robolectric's shadow NotificationManager then holds. deliver grants the notification
 * permission first and builds each message from key/value pairs. A test can therefore post a
 * notification, read the content intent it carries, and follow that intent into the app.
 */
package com.dalnevik.admin

import android.Manifest
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.dalnevik.admin.push.DalneVikFirebaseMessagingService
import com.dalnevik.admin.push.DalneVikNotificationChannels
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushMessageTest : AppHarness() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun deliver(vararg data: Pair<String, String>) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The message id comes from the vararg array's hashCode, which is identity-based on the
        // JVM, so two calls with equal pairs still get different ids.
        val message = RemoteMessage.Builder("staff@push.test").setMessageId("m-${data.hashCode()}")
            .apply { data.forEach { (k, v) -> addData(k, v) } }.build()
        Robolectric.setupService(DalneVikFirebaseMessagingService::class.java).onMessageReceived(message)
    }

    @Test
    fun testDrivePushOpensTestDrivesAfterSignIn() {
        deliver("type" to "test_drive", "enquiry_id" to "1", "title" to "New Test Drive Request")
        assertEquals(1, notifications.size)
        val posted = notifications.single()
        assertEquals(DalneVikNotificationChannels.TEST_DRIVE, posted.channelId)
        // The notification's PendingIntent is unwrapped to the Intent it would start, and the test
        // launches that Intent itself after checking it carries the enquiry id.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals("1", intent.getStringExtra("enquiry_id"))

        launchPastIntro(intent)
        signIn()
        unlock()
        // Only after sign-in and unlock is the destination checked: the enquiry tab must be
        // selected and the available-cars list must not be shown.
        waitUntil { enquiryTabSelected() }
        assertFalse(shows("Available cars"))
    }

    @Test
    fun unknownPushTypePostsNothing() {
        // A type the service has no channel for must leave the notification list empty, not post a
        // generic notification.
        deliver("type" to "promotion", "title" to "Festive offers")
        assertTrue(notifications.isEmpty())
    }
}
