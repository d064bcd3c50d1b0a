package com.dalnevik.admin

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsNode
import org.json.JSONObject
import org.junit.Before

/**
 * The shared harness plus what the enquiry screens need under Robolectric: lazy lists only compose
 * their rows when measured, and Robolectric draws nothing (Compose measures in draw when the root's
 * size is unchanged), so every 16 ms of looper time lays out each Compose root as ui-test does.
 */
abstract class EnquiryHarness : AppHarness() {
    private val composeRoots = mutableListOf<ViewRootForTest>()

    @Before
    fun layOutEveryFrame() {
        val shared = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { shared?.invoke(it); composeRoots += it }
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                composeRoots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
                handler.postDelayed(this, 16)
            }
        })
    }

    /** Signs in as admin, unlocks and opens entry from the bottom bar's Enquiry menu. */
    fun openEnquiryScreen(entry: String, shown: String) {
        launchPastIntro()
        signIn()
        waitFor("Home", 30_000)
        unlock()
        click("Enquiry")
        click(entry)
        waitFor(shown, 30_000)
    }

    /** A copy of the stand-in's row of table with id, read under its lock; null once gone. */
    fun stored(table: String, id: Long): JSONObject? =
        synchronized(server.db) { server.db.find(table, id)?.let { JSONObject(it.toString()) } }

    /** Whether the clickable node holding text is disabled. */
    fun disabled(text: String): Boolean {
        var n: SemanticsNode? = nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n!!.config.getOrNull(SemanticsProperties.Disabled) != null
    }
}
