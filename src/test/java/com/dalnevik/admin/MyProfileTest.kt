/*
 * Exercises My Profile through the UI: editing details, uploading and removing a photo, and
 * changing the password. Every check reads admin account 1 from the server's database under its
 * lock. For the photo, PickedImages registers a content authority, Robolectric's shadow resolver
 * serves a PNG for the URI, and the shadow activity answers the picker intent with that URI.
 */
package com.dalnevik.admin

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class MyProfileTest : AppHarness() {
    /** What the phone's picker hands back: a PNG behind a content URI. */
    class PickedImages : ContentProvider() {
        /**
         * onCreate returns true so the provider registers. The other methods do nothing, since the
         * image bytes come from the shadow resolver's registered stream.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Account 1 is the admin who signs in by default.
     */
    private fun admin() = synchronized(server.db) { server.db.accounts.first { it.id == 1L } }

    @Test
    fun editingPhoneAndDesignationSavesThem() {
        openSettingsEntry("My Profile")
        settleFor("EDIT PROFILE")
        click("EDIT PROFILE")
        settleFor("Designation")
        type("Phone", "+91 98450 12345")
        type("Designation", "Showroom Head")
        click("SAVE PROFILE")
        settleFor("Your profile has been updated successfully.")
        assertEquals("+91 98450 12345", admin().phone)
        assertEquals("Showroom Head", admin().designation)
        settleFor("Showroom Head")
    }

    @Test
    fun uploadedPhotoShowsAndRemovingClearsIt() {
        // Encodes a blank 16 by 16 RGB image as PNG bytes with ImageIO.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://picked.images/photo.png")
        Robolectric.setupContentProvider(PickedImages::class.java, "picked.images")
        openSettingsEntry("My Profile")
        // The stream is registered after the activity exists, so that activity's resolver returns
        // these bytes for the URI.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        settleFor("UPLOAD PHOTO")
        click("UPLOAD PHOTO")
        // UPLOAD PHOTO must have started an activity for result; its intent's action must be
        // GET_CONTENT.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Answers the picker with RESULT_OK and the picked URI, as the phone's picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        settleFor("Profile photo updated successfully.")
        assertNotNull(admin().profileImageUrl)
        settleFor("Profile photo")

        click("REMOVE")
        waitFor("Remove Profile Photo?")
        // The first REMOVE opens the confirmation dialog, and this one confirms it.
        click("REMOVE")
        settleFor("Profile photo removed successfully.")
        assertNull(admin().profileImageUrl)
        settleUntil { !texts().contains("Profile photo") }
    }

    @Test
    fun wrongCurrentPasswordKeepsFieldsThenCorrectChangeSignsInAgain() {
        openSettingsEntry("My Profile")
        settleFor("CHANGE PASSWORD")
        click("CHANGE PASSWORD")
        settleFor("Current password")
        type("Current password", "Wrong@123")
        type("New password", "Fresh@4567")
        type("Confirm new password", "Fresh@4567")
        click("UPDATE PASSWORD")
        settleFor("Your current password is incorrect.")
        // The new and confirm fields keep what was typed: only the current password is typed again below.
        assertEquals("Admin@123", admin().password)

        // Only the current password is typed again; the other two fields keep their values.
        type("Current password", "Admin@123")
        click("UPDATE PASSWORD")
        settleFor("SIGN IN AGAIN")
        click("SIGN IN AGAIN")
        settleFor("Enter your password")
        assertFalse(shows("SIGN IN AGAIN"))
        // The new password must now work for signing in.
        signIn("admin", "Fresh@4567")
        settleFor("Home")
    }
}
