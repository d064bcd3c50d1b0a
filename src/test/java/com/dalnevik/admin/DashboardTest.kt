package com.dalnevik.admin

import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardTest : AppHarness() {
    @Test
    fun figuresMatchTheServerAndRefreshShowsChanges() {
        launchPastIntro()
        signIn()
        unlock()
        waitFor("Available cars")
        assertEquals(count("available").toString(), figure("Available cars"))
        assertEquals(count("reserved").toString(), figure("Reserved cars"))

        // A car is reserved on the server; the dashboard shows it after REFRESH.
        synchronized(server.db) { server.db.cars.first { it.optString("status") == "available" }.put("status", "reserved") }
        click("REFRESH")
        waitUntil { figure("Available cars") == count("available").toString() }
        assertEquals(count("reserved").toString(), figure("Reserved cars"))
    }

    private fun count(status: String) = synchronized(server.db) { server.db.cars.count { it.optString("status") == status } }

    // Each figure is shown just above its label.
    private fun figure(label: String) = texts().let { it[it.indexOf(label) - 1] }
}
