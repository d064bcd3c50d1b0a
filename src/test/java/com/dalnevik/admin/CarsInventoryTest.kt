/*
 * Checks the car inventory list through InventoryHarness: listing, search, paging, stock status
 * changes, validation of a sold price and what a limited account sees. Each test signs in, unlocks
 * and opens Car Inventory as a user would. It acts through click and type on semantics nodes and
 * verifies against copies of the server's car rows returned by storedCar. The harness lays out
 * windows while it waits, because the lazy list composes its cards only when measured.
 */
package com.dalnevik.admin

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CarsInventoryTest : InventoryHarness() {
    @Test
    fun listShowsTheStandInsCarsAndFiltersBySearch() {
        launchPastIntro()
        signIn()
        unlock()
        openInventory()
        see("+ ADD CAR")
        seeCar("Stock ID STK-006")
        // The search field sits in the list's header at index 0, so the list scrolls back to show
        // it.
        scrollTo(0)
        see("Search vehicle or stock ID...")
        type("Search vehicle or stock ID...", "Innova")
        seeCar("Toyota Innova Crysta")
        // After filtering, STK-006 must disappear while STK-001, the matching car, remains.
        waitUntil { layout(); !shows("Stock ID STK-006") }
        assertTrue(shows("Stock ID STK-001"))
    }

    @Test
    fun scrollingToTheEndOfAPageShowsTheNextPage() {
        // 30 cars at 20 a page: the 24 added are the newest, so the first page holds 20 of them.
        synchronized(server.db) {
            val car = server.db.cars.first()
            // The copies get ids 100 to 123 and stock ids STK-100 to STK-123; minutes 00 to 23
            // make STK-123 the newest.
            repeat(24) { i ->
                server.db.cars += JSONObject(car.toString()).put("id", 100 + i).put("stock_id", "STK-1%02d".format(i))
                    .put("created_at", "2026-12-15T10:%02d:00Z".format(i))
            }
        }
        launchPastIntro()
        signIn()
        unlock()
        openInventory()
        // The total is 6 original cars plus 24 copies.
        see("30 vehicles")
        // Past the header, index 21 is the end of the first page, then the first car of the second.
        waitUntil(30_000) { scrollTo(21); shows("Stock ID STK-103") }
        waitUntil(30_000) { scrollTo(30); shows("Stock ID STK-004") }
    }

    @Test
    fun reservingACarAfterConfirmingChangesItsStatus() {
        launchPastIntro()
        signIn()
        unlock()
        openInventory()
        openStockMenu("STK-001")
        click("Mark Reserved")
        see("Change Stock Status")
        // The confirmation dialog alone changes nothing on the server.
        assertEquals("available", storedCar("STK-001")!!.optString("status"))
        click("CONFIRM")
        waitUntil { storedCar("STK-001")!!.optString("status") == "reserved" }
        // The list reloads and the card shows the new status.
        seeCar("Reserved")
    }

    @Test
    fun markingACarSoldWithPriceDateAndAdditionalCostSellsIt() {
        launchPastIntro()
        signIn()
        unlock()
        openInventory()
        openStockMenu("STK-002")
        click("Mark Sold")
        see("Additional Cost (₹)")
        type("Sold Price *", "1490000")
        type("Sold Date (YYYY-MM-DD) *", "2026-12-14")
        type("Additional Cost (₹)", "7500")
        click("MARK SOLD")
        waitUntil { storedCar("STK-002")!!.optString("status") == "sold" }
        val car = storedCar("STK-002")!!
        assertEquals("sold", car.optString("status"))
        // The server stores money with two decimals, so "1490000" is read back as "1490000.00".
        assertEquals("1490000.00", car.optString("sold_price"))
        assertEquals("2026-12-14", car.optString("sold_at"))
        assertEquals("7500.00", car.optString("additional_cost"))
    }

    @Test
    fun aSoldPriceOfZeroIsRefusedWithoutARequest() {
        launchPastIntro()
        signIn()
        unlock()
        openInventory()
        openStockMenu("STK-002")
        click("Mark Sold")
        see("Additional Cost (₹)")
        type("Sold Price *", "0")
        // With the stand-in gone, any request would end in a connection error instead.
        server.stop()
        click("MARK SOLD")
        see("Enter a valid sold price greater than zero.")
        assertTrue(shows("Mark Vehicle Sold"))
        // The dialog stays open and the status stays available.
        assertEquals("available", storedCar("STK-002")!!.optString("status"))
    }

    @Test
    fun theLimitedAccountSeesNoAdd() {
        launchPastIntro()
        signIn("sales", "Sales@123")
        unlock()
        openInventory()
        // The sales account still sees all 6 cars, only without the add button.
        see("6 vehicles")
        assertFalse(shows("+ ADD CAR"))
    }
}
