/*
 * Drives the brands and models page, opened from the Cars menu, and checks each change against the
 * server's database as well as the screen. Database reads go through db, which holds the
 * database's lock while it reads. Several rows carry buttons with the same labels, so tapIn first
 * climbs from a row's name to the row that holds the button, and only then clicks. The server's
 * refusals must reach the screen word for word, and the data must be left unchanged.
 */
package com.dalnevik.admin

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Brands and models, opened from the Cars menu. A phone-sized screen shows a few rows. */
@Config(qualifiers = "w360dp-h800dp")
class BrandsModelsTest : LaidOutHarness() {
    @Test
    fun addedBrandAndModelUnderItShow() {
        openPage()
        tap("+ ADD BRAND")
        enter("Brand name", "Skoda")
        tap("SAVE")
        await("Brand \"Skoda\" added.")
        enter("Search brands", "Skoda")
        // texts().contains needs an exact label, so a longer name that only contains Skoda does
        // not count. The "0 models" count confirms the new brand has no models yet. Each check
        // lays the window out first so that newly composed rows are measured.
        waitUntil { layout(); texts().contains("Skoda") && shows("0 models") }
        // The tab label carries the model count, 8 before the new model is added.
        tap("MODELS (8)")
        tap("+ ADD MODEL")
        enter("Model name", "Octavia")
        tap("Select brand")
        // This Skoda is the choice in the brand picker opened by the tap above.
        tap("Skoda")
        tap("SAVE")
        await("Model \"Octavia\" added to Skoda.")
        waitUntil { layout(); texts().contains("Octavia") }
        // The stored model must point at the new brand's id, not merely show under its name.
        val skoda = db { brands.first { it.getString("name") == "Skoda" }.getLong("id") }
        assertEquals(skoda, db { models.first { it.getString("name") == "Octavia" }.getLong("brand_id") })
    }

    @Test
    fun deactivatingBrandAfterConfirmingChangesIt() {
        openPage()
        enter("Search brands", "Toyota")
        tapIn("Toyota", "DEACTIVATE")
        await("Deactivate brand?")
        // Opening the confirmation dialog alone must not change the brand.
        assertTrue(db { find("brands", 1)!!.getBoolean("is_active") })
        // This second DEACTIVATE is the dialog's confirm button.
        tap("DEACTIVATE")
        waitUntil { !db { find("brands", 1)!!.getBoolean("is_active") } }
        await("INACTIVE")
    }

    @Test
    fun openingBrandModelsFiltersModelTab() {
        openPage()
        enter("Search brands", "Toyota")
        tapIn("Toyota", "VIEW MODELS")
        await("Innova Crysta")
        assertTrue(shows("Fortuner"))
        // Unfiltered, Honda City and Hyundai Creta would head the list.
        assertFalse(shows("City") || shows("Creta"))
    }

    @Test
    fun refusedChangesShowServerMessage() {
        openPage()
        tap("+ ADD BRAND")
        // The lower-case name is refused, and the message names the existing "Toyota", so the
        // server's duplicate check ignores case. The count of 7 matches the BRANDS (7) tab.
        enter("Brand name", "toyota")
        tap("SAVE")
        await("A brand named \"Toyota\" already exists.")
        assertEquals(7, db { brands.size })
        tap("CANCEL")
        enter("Search brands", "Toyota")
        tapIn("Toyota", "DELETE")
        await("Delete brand?")
        tap("DELETE")
        await("Brand \"Toyota\" has 2 models and cannot be deleted. Deactivate it instead.")
        // A refused delete must leave brand 1 in the database.
        assertTrue(db { find("brands", 1) != null })
    }

    /**
     * The server's threads write the same database, so reading under its lock gives a consistent
     * view.
     */
    private fun <T> db(block: standin.Db.() -> T): T = synchronized(server.db) { server.db.block() }

    private fun openPage() {
        launchPastIntro()
        signIn()
        waitFor("Home")
        unlock()
        tap("Cars")
        tap("Brands & Models")
        await("BRANDS (7)")
    }

    /** Clicks button in the row that shows the name rowName. */
    private fun tapIn(rowName: String, button: String) {
        // Lays the window out first, so the semantics tree holds rows composed since the last
        // frame.
        layout()
        fun SemanticsNode.has(text: String): Boolean =
            config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.has(text) }
        // Takes the last node labelled exactly rowName, and throws if there is none. Climbing then
        // stops at the first ancestor whose subtree holds the button, which is the row itself. For
        // Toyota, that is the card holding its DEACTIVATE or VIEW MODELS button.
        var row: SemanticsNode? = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == rowName } == true }
        while (row != null && !row.has(button)) row = row.parent
        // Depth first, so the first matching label inside the row wins.
        fun SemanticsNode.find(text: String): SemanticsNode? =
            if (config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) this else children.firstNotNullOfOrNull { it.find(text) }
        var target = checkNotNull(row) { "No $button beside $rowName: ${texts()}" }.find(button)
        // The label's own node may not be clickable; its nearest clickable ancestor is the button.
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        checkNotNull(target).config[SemanticsActions.OnClick].action!!.invoke()
        layout()
    }
}
