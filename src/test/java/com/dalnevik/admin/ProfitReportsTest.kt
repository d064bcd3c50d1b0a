package com.dalnevik.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.math.BigDecimal

// A tall screen, so the report's lazy list composes every card.
@Config(qualifiers = "w400dp-h2400dp")
class ProfitReportsTest : AppHarness() {
    /** The amount shown after the first [label] that follows the "Financial overview" heading. */
    private fun overviewAmount(label: String): String {
        val shown = texts()
        val start = shown.indexOf("Financial overview")
        return shown[shown.subList(start, shown.size).indexOf(label) + start + 1]
    }

    @Test
    fun overviewProfitIsSoldPriceLessCostsAndSearchNarrows() {
        openSettingsEntry("Profit Reports")
        settleFor("2026")
        click("2026")
        settleFor("December 2026")
        val expected = synchronized(server.db) {
            server.db.cars
                .filter { it.optString("status") == "sold" && it.optString("sold_at").startsWith("2026") }
                .fold(BigDecimal.ZERO) { sum, car ->
                    sum + BigDecimal(car.getString("sold_price")) - BigDecimal(car.getString("purchase_cost")) -
                        BigDecimal(car.getString("additional_cost"))
                }
        }
        assertEquals("\u20b9" + expected.setScale(2).toPlainString(), overviewAmount("Profit"))
        settleFor("Mahindra XUV700 AX7 L")

        type("Stock ID, brand, model or registration", "STK-004")
        settleUntil { !shows("Mahindra XUV700 AX7 L") && !shows("December 2026") && shows("Honda City VX CVT") }
    }

    @Test
    fun periodWithoutSalesShowsNotice() {
        openSettingsEntry("Profit Reports")
        settleFor("2026")
        click("2026")
        click("Jan")
        settleFor("No sold vehicles found for this period.")
        assertEquals("\u20b90.00", overviewAmount("Profit"))
    }

    // The settings menu's entry for the limited account is SessionTest's; here the route itself refuses an
    // account whose access is withdrawn: renewal (a 61 s token renews after about a second) re-checks it.
    @Test
    fun withdrawnAccessIsRefusedAtTheRoute() {
        server.accessLifetimeSeconds = 61
        openSettingsEntry("Profit Reports")
        settleFor("Financial overview")
        synchronized(server.db) { server.db.accounts.first { it.username == "admin" }.role = "Sales Executive" }
        settleFor("You do not have permission to view Profit Reports.")
        // Renewals keep re-checking: the refusal stays.
        val until = System.currentTimeMillis() + 3_000
        settleUntil { System.currentTimeMillis() > until }
        assertTrue(shows("You do not have permission to view Profit Reports."))
        assertFalse(shows("Financial overview"))
    }
}
