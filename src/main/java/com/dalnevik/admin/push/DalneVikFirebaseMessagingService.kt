/*
 * Receives push messages and turns them into system notifications. App update messages take their
 * own path, with a fixed channel and id. Other messages are kept only when their type maps to
 * booking, sell_car or test_drive; that type then picks the channel, the fallback title and the
 * extras passed to the main activity. Both paths return without showing anything when notification
 * permission is missing on Android 13 and later. New tokens only bump the refresh counter, so
 * observers can react.
 */
package com.dalnevik.admin.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalnevik.admin.MainActivity
import java.util.Locale

class DalneVikFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // App update notifications are handled before enquiry routing.
        val legacyType = (message.data["type"] ?: message.data["notification_type"])
            .orEmpty()
            .trim()
            .lowercase(Locale.ROOT)

        // type wins over notification_type whenever it is present, because the fallback applies
        // only to a missing key. After trimming and lowercasing, " App_Update " matches too.
        if (legacyType == "app_update") {
            showAppUpdateNotification(message)
            return
        }

        // Enquiry routing reads only type. A missing key or any unlisted value drops the message
        // without a notification. Plural spellings collapse to the singular, so "Bookings" becomes
        // booking.
        val rawType = message.data["type"]?.trim()?.lowercase(Locale.ROOT) ?: return
        val type = when (rawType) {
            "booking", "bookings" -> "booking"
            "sell_car" -> "sell_car"
            "test_drive", "test_drives" -> "test_drive"
            else -> return
        }

        // After the mapping above, the else branch can only be sell_car.
        val channelId = when (type) {
            "booking" -> DalneVikNotificationChannels.BOOKING
            "test_drive" -> DalneVikNotificationChannels.TEST_DRIVE
            else -> DalneVikNotificationChannels.SELL_CAR
        }

        val fallbackTitle = when (type) {
            "booking" -> "New Car Booking"
            "test_drive" -> "New Test Drive Request"
            else -> "New Sell Car Enquiry"
        }

        // A blank data title falls through to the payload title, then to the fixed fallback, and
        // body follows the same order. A blank payload title is still used as is.
        val title = message.data["title"]
            ?.takeIf { it.isNotBlank() }
            ?: message.notification?.title
            ?: fallbackTitle

        val body = message.data["body"]
            ?.takeIf { it.isNotBlank() }
            ?: message.notification?.body
            ?: "A new customer enquiry needs your attention."

        val enquiryId = message.data["enquiry_id"].orEmpty()

        // Recreating existing channels is allowed and keeps settings the user has changed. This
        // guarantees channelId exists before notify.
        DalneVikNotificationChannels.create(applicationContext)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip
        // the check.
        val canNotify =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

        if (!canNotify) {
            return
        }

        // Masking with Int.MAX_VALUE clears the sign bit, so a hash of -5 becomes 2147483643. The
        // same messageId reuses its id and replaces the earlier notification. A missing id falls
        // back to a nanoTime string, giving a fresh id each time.
        val notificationId = (message.messageId ?: System.nanoTime().toString()).hashCode() and Int.MAX_VALUE

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // Together these flags reuse an existing MainActivity in the task and deliver the
            // extras to it instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_type", type)
            // The enquiry id is an empty string when the key is absent.
            putExtra("enquiry_id", enquiryId)
        }

        // Intents that differ only in extras would share one PendingIntent, and UPDATE_CURRENT
        // would overwrite its extras. Using notificationId as the request code keeps each
        // notification's extras separate.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()

        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    private fun showAppUpdateNotification(message: RemoteMessage) {
        val canNotify =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

        if (!canNotify) {
            return
        }

        val manager = getSystemService(NotificationManager::class.java) ?: return

        // This channel is created here on each update message, apart from the enquiry channels.
        val channelId = "shree_app_updates_v1"

        val channel = NotificationChannel(
            channelId,
            "Shree Cars App Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Official Shree Cars Android application updates"
        }

        manager.createNotificationChannel(channel)

        // A fixed id makes each newer update notification replace the previous one instead of
        // stacking.
        val notificationId = 41001

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_type", "app_update")
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Values are capped at 30 characters, so "2.4.1" gives "Version 2.4.1 is available. Tap to
        // update." A blank or missing value gives the generic body.
        val versionName = message.data["version_name"]
            .orEmpty()
            .take(30)

        val body = when {
            versionName.isNotBlank() ->
                "Version $versionName is available. Tap to update."

            else ->
                "A new Shree Cars Admin version is available."
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Shree Cars Admin Update")
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        manager.notify(notificationId, notification)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the revision changes; the token value itself is not passed on here.
        DalneVikFcmRefreshEvents.notifyTokenChanged()
    }
}
