/*
 * Opens a car's detail page through the inventory search and checks its actions against the
 * server's stored cars and images: unpublishing, deleting after the Stock ID is typed, and adding
 * and removing photographs. For photographs, the test answers the gallery picker that the app
 * launches with a content URI. PickedImages names that URI's type, and the content resolver's
 * registered suppliers give its bytes. Reads of the server's tables hold the database's lock.
 */
package com.dalnevik.admin

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.util.Base64

class CarDetailTest : InventoryHarness() {
    /**
     * Waiting for the Stock ID line confirms that the detail page for the car searched for is the
     * one showing.
     */
    private fun openDetail(stockId: String, name: String) {
        launchPastIntro()
        signIn()
        unlock()
        openInventory()
        searchFor(stockId)
        click(name)
        see("Stock ID $stockId")
    }

    @Test
    fun detailShowsTheSeededCarAndUnpublishTurnsItToDraft() {
        openDetail("STK-001", "Toyota Innova Crysta")
        see("EDIT VEHICLE")
        assertTrue(shows("2.4 VX") && shows("Roof rails"))
        click("UNPUBLISH")
        see("Unpublish Vehicle?")
        // The second UNPUBLISH is the confirm button in the dialog.
        click("UNPUBLISH")
        waitUntil { storedCar("STK-001")!!.optString("publish_status") == "draft" }
        see("Vehicle moved to Draft.")
    }

    @Test
    fun deleteIsRefusedForAWrongStockIdAndDoneForTheRightOne() {
        openDetail("STK-006", "Kia Seltos")
        click("DELETE VEHICLE")
        see("Delete Vehicle Permanently?")
        type("Enter Stock ID", "STK-005")
        click("DELETE VEHICLE")
        // The wrong Stock ID is refused, and the check below confirms STK-006 is still stored.
        see("Stock ID confirmation did not match.")
        assertNotNull(storedCar("STK-006"))
        type("Enter Stock ID", "STK-006")
        click("DELETE VEHICLE")
        waitUntil { storedCar("STK-006") == null }
        // After the delete, the app returns to the inventory list, recognised by its search
        // field's placeholder.
        see("Search vehicle or stock ID...")
    }

    @Test
    fun photographsUploadedThroughThePickerAreStoredAndARemovedOneGoes() {
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAGCAIAAABxZ0isAAAAGElEQVR4XmP49OU7VsSAKUS2hDEOgFMCALuiZTE303EcAAAAAElFTkSuQmCC")
        // Registers the provider under the authority used by both URIs below, so the resolver can
        // ask it for their type.
        Robolectric.setupContentProvider(PickedImages::class.java, "com.dalnevik.admin.test.picked")
        val main = Uri.parse("content://com.dalnevik.admin.test.picked/main.png")
        val photo = Uri.parse("content://com.dalnevik.admin.test.picked/photo.png")
        openDetail("STK-002", "Hyundai Creta")
        val resolver = activity.contentResolver
        // Each supplier builds a new stream over the same bytes for every read, so both URIs serve
        // identical content.
        shadowOf(resolver).registerInputStreamSupplier(main) { ByteArrayInputStream(png) }
        shadowOf(resolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }

        see("+ ADD MAIN IMAGE")
        pick("+ ADD MAIN IMAGE", main)
        see("Main image saved successfully.")
        pick("+ ADD GALLERY PHOTOS", photo)
        see("Gallery images uploaded successfully.")
        // The counter counts gallery photographs only: after one gallery upload it shows 1 out of
        // 10, while the main image is stored separately.
        assertTrue(shows("1 / 10") && shows("REPLACE MAIN IMAGE"))
        assertEquals(listOf("main", "gallery"), images("STK-002"))

        // The first Remove opens the confirmation dialog; the second confirms it.
        click("Remove")
        see("Remove photograph?")
        click("Remove")
        see("Photograph removed successfully.")
        // Only the gallery row goes; the main image stays, and the counter returns to 0.
        assertTrue(shows("0 / 10"))
        assertEquals(listOf("main"), images("STK-002"))
    }

    /** Taps the button, then answers the gallery picker it launched with uri, as the phone's gallery would. */
    private fun pick(button: String, uri: Uri) {
        click(button)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The button must launch a content picker; the result sent back carries uri as its data.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        layout()
    }

    private fun images(stockId: String): List<String> = synchronized(server.db) {
        val id = storedCar(stockId)!!.optLong("id")
        // Returns the kind of each stored image of the car, in table order.
        server.db.table("car_images").filter { it.optLong("car_id") == id }.map { it.optString("kind") }
    }

    /** The phone's media store for the picked files: it names their type; the bytes come from the resolver. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every URI reports the PNG type, which the app can read before it uploads the bytes.
         */
        override fun getType(uri: Uri) = "image/png"
        /**
         * The tests above use only the type and the bytes, so queries return no cursor.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
