package com.dalnevik.admin

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsNode
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Before

/**
 * The shared harness plus two things the enquiry screens need under Robolectric: lazy lists only
 * compose their rows when measured, and Robolectric draws nothing, so every 16 ms of looper time
 * lays out each Compose root as ui-test does; and each test gets a frame clock on its own Choreographer (the
 * process-wide one keeps the first test's, whose frames never come in a later test).
 */
abstract class EnquiryHarness : AppHarness() {
    private val composeRoots = mutableListOf<ViewRootForTest>()

    @OptIn(InternalComposeUiApi::class)
    @Before
    fun layOutEveryFrame() {
        val shared = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { shared?.invoke(it); composeRoots += it }
        val policy = object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = kotlinx.coroutines.awaitCancellation()
        }
        val choreographer = Choreographer.getInstance()
        WindowRecomposerPolicy.setFactory {
            it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(choreographer) + policy)
        }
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
