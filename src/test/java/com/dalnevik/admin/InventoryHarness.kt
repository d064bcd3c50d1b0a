package com.dalnevik.admin

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.Before

/**
 * AppHarness for the inventory screens. Nothing draws under Robolectric, so the windows are measured
 * and laid out here while the test waits: a lazy list composes its items only when measured.
 */
abstract class InventoryHarness : AppHarness() {
    private val windows = mutableListOf<ViewRootForTest>()

    @Before
    fun collectWindows() {
        val harness = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { harness?.invoke(it); windows += it }
    }

    fun layout() {
        windows.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        idle(40)
    }

    fun see(text: String, timeoutMs: Long = 30_000) = waitUntil(timeoutMs) { layout(); shows(text) }

    /** Opens Car Inventory from the bottom bar's Cars menu, as a user does. */
    fun openInventory() {
        see("Home")
        click("Cars")
        see("Car Inventory")
        click("Car Inventory")
        see("Search vehicle or stock ID...")
    }

    /** Scrolls the list past its header to the first car, as a user's swipe would, and waits for text there. */
    fun seeCar(text: String) = waitUntil(30_000) {
        scrollTo(1)
        shows(text)
    }

    fun scrollTo(index: Int) {
        layout()
        nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            ?.let { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(index) }
        layout()
    }

    /** Searches the list down to one car. */
    fun searchFor(stockId: String) {
        type("Search vehicle or stock ID...", stockId)
        seeCar("Stock ID $stockId")
        waitUntil(30_000) { layout(); texts().count { it.startsWith("Stock ID ") } == 1 }
    }

    /** Searches the list down to one car and opens its card's stock-action menu (the unlabelled "more" button). */
    fun openStockMenu(stockId: String) {
        searchFor(stockId)
        val more = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && !it.hasLabels() }
        more.config[SemanticsActions.OnClick].action!!.invoke()
        layout()
    }

    private fun SemanticsNode.hasLabels(): Boolean =
        config.getOrNull(SemanticsProperties.Text) != null || config.getOrNull(SemanticsProperties.EditableText) != null ||
            config.getOrNull(SemanticsProperties.ContentDescription) != null || children.any { it.hasLabels() }

    /** The stand-in's car with stockId, read under its lock, or null once deleted. */
    fun storedCar(stockId: String): JSONObject? =
        synchronized(server.db) { server.db.cars.firstOrNull { it.optString("stock_id") == stockId }?.let { JSONObject(it.toString()) } }
}
