package com.dalnevik.admin

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsNode
import org.json.JSONObject

/** The shared harness plus what the enquiry screens' tests share. */
abstract class EnquiryHarness : AppHarness() {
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
