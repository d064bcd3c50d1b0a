/*
 * Drives the staff users screen through the UI and checks the accounts in server.db, which account
 * reads under the db lock. fillNewUser opens the add form, waits for it and its designation
 * choices to appear, fills every field and submits. Each test then decides what should follow the
 * submit.
 */
package com.dalnevik.admin

import com.dalnevik.admin.core.security.DalneVikSecureSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

// A tall screen, so the users list composes every row.
@Config(qualifiers = "w400dp-h2400dp")
class UsersTest : AppHarness() {
    /**
     * firstOrNull gives null when no account has the username, which is how a deletion is checked.
     */
    private fun account(username: String) = synchronized(server.db) { server.db.accounts.firstOrNull { it.username == username } }

    private fun fillNewUser(username: String) {
        click("+ ADD USER")
        settleFor("Add Staff User")
        settleFor("Sales Executive")
        type("First name", "Nila")
        type("Last name", "Das")
        type("Username", username)
        type("Email", "nila@example.com")
        type("Designation", "Sales Executive")
        type("Password", "Nila@1234")
        type("Confirm password", "Nila@1234")
        click("CREATE USER")
    }

    @Test
    fun listShowsSeededStaffSearchNarrowsAndDeleteRemoves() {
        openSettingsEntry("Users")
        settleFor("Meera Iyer")
        settleFor("Asha Rao")
        settleFor("Ravi Kumar")
        type("Search name, email or phone...", "Meera")
        settleUntil { !shows("Ravi Kumar") && shows("Meera Iyer") }
        click("DELETE USER")
        waitFor("Delete Staff Account?")
        click("DELETE")
        settleFor("Meera Iyer has been deleted.")
        // The account shown under the searched name has the username former, so it must be gone
        // from the server.
        assertNull(account("former"))
        // With the only match deleted, the still-filtered list shows its empty notice.
        settleFor("No Users Found")
    }

    @Test
    fun addedUserWithPasswordSignsIn() {
        openSettingsEntry("Users")
        settleFor("+ ADD USER")
        fillNewUser("nila")
        // The test waits for the account to exist on the server before signing out, since creation
        // only completes after the form is submitted.
        settleUntil { account("nila") != null }
        // Signed out (a fresh start without the saved session), the new account signs in.
        DalneVikSecureSessionStore.clear(activity)
        controller.pause().stop().destroy()
        launchPastIntro()
        signIn("nila", "Nila@1234")
        waitFor("Home")
    }

    @Test
    fun takenUsernameShowsItsFieldError() {
        openSettingsEntry("Users")
        settleFor("+ ADD USER")
        fillNewUser("sales")
        settleFor("A user with that username already exists.")
        // A taken username must add nothing, so the server still holds its three accounts.
        assertEquals(3, synchronized(server.db) { server.db.accounts.size })
    }

    @Test
    fun editingDesignationSavesAndWrongAdminPasswordIsRefused() {
        openSettingsEntry("Users")
        settleFor("Ravi Kumar")
        type("Search name, email or phone...", "Ravi")
        settleUntil { !shows("Meera Iyer") }
        click("EDIT USER")
        settleFor("Edit Staff User")
        settleFor("Designation")
        type("Designation", "Senior Sales Executive")
        click("SAVE CHANGES")
        // The designation is checked on the server rather than on screen, so the wait ends only
        // once the save is stored.
        settleUntil { account("sales")!!.designation == "Senior Sales Executive" }

        type("New password", "Ravi@98765")
        type("Confirm new password", "Ravi@98765")
        type("Your admin password", "Wrong@123")
        click("SET PASSWORD")
        settleFor("Your Super Admin password is incorrect.")
        // A refused admin password leaves the sales account's password at its seeded value.
        assertEquals("Sales@123", account("sales")!!.password)
    }

    @Test
    fun limitedAccountCannotReachTheActions() {
        openSettingsEntry("Users", "sales", "Sales@123")
        settleFor("Users Management")
        // The limited account gets a permission notice, and none of the three action buttons may
        // appear.
        settleUntil { texts().any { it.contains("permission") } }
        assertFalse(shows("+ ADD USER"))
        assertFalse(shows("EDIT USER"))
        assertFalse(shows("DELETE USER"))
    }
}
