/*
 * Calls registerDeviceWithServer directly with a real login and profile obtained from the test
 * server through the staff APIs. The same token is registered twice, first with the logout flag
 * set and then cleared, and the server's devices table shows what each call stored.
 */
package com.dalnevik.admin

import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import com.dalnevik.admin.core.network.StaffLoginApi
import com.dalnevik.admin.core.network.StaffLoginResult
import com.dalnevik.admin.core.network.StaffProfile
import com.dalnevik.admin.core.network.StaffProfileApi
import com.dalnevik.admin.core.network.StaffProfileResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceRegistrationTest : AppHarness() {
    @Test
    fun tokenIsRegisteredForTheSignedInAccountButNotDuringLogout() {
        val app = RuntimeEnvironment.getApplication()
        // The cast fails the test if the sign-in does not succeed.
        val login = runBlocking { StaffLoginApi.login(app, "sales", "Sales@123") } as StaffLoginResult.Success
        val profile = (runBlocking { StaffProfileApi.fetch(app, login.accessToken) } as StaffProfileResult.Success).profile
        val accessToken = mutableStateOf<String?>(login.accessToken)
        val verified = mutableStateOf<StaffProfile?>(profile)

        // As the token callback would, once with a logout running and once signed in.
        runBlocking { registerDeviceWithServer(login.accessToken, app, "device-token-1", accessToken, verified, mutableStateOf(true)) }
        // With the final argument true, meaning a logout is running, no device row is stored.
        assertEquals(0, devices().size)
        runBlocking { registerDeviceWithServer(login.accessToken, app, "device-token-1", accessToken, verified, mutableStateOf(false)) }
        // Once signed in, the token is stored against account 2, the sales account.
        assertEquals(listOf("device-token-1" to 2L), devices())
    }

    /**
     * Rows are read as token and account-id pairs while holding the database lock.
     */
    private fun devices() = synchronized(server.db) {
        server.db.table("devices").map { it.optString("token") to it.optLong("account_id") }
    }
}
