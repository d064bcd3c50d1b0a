/*
 * Defines the ids of the three enquiry channels and registers them at high importance. They share
 * one custom sound, vibration, badges and private lock-screen visibility. create must run before
 * posting to these ids, and the messaging service calls it for each enquiry message.
 */
package com.dalnevik.admin.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.dalnevik.admin.R

object DalneVikNotificationChannels {
    /**
     * After a channel is created, Android keeps its sound and importance fixed against app
     * changes, so changing those needs a new id.
     */
    const val TEST_DRIVE = "shree_test_drives_v2"
    const val BOOKING = "shree_bookings_v1"
    const val SELL_CAR = "shree_sell_car_v1"

    fun create(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val carUnlock = R.raw.car_unlock
        // The URI names the raw resource car_unlock under this app's package.
        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/car_unlock")

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channels = listOf(
            Triple(TEST_DRIVE, "Test Drive Requests", "New customer test drive enquiries"),
            Triple(BOOKING, "Car Bookings", "New customer car booking enquiries"),
            Triple(SELL_CAR, "Sell Car Enquiries", "New customer vehicle selling enquiries")
        )

        channels.forEach { (id, name, description) ->
            val channel = NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                this.description = description
                setSound(soundUri, audioAttributes)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            manager.createNotificationChannel(channel)
        }
    }
}
