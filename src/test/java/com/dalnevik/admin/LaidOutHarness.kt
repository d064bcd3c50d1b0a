package com.dalnevik.admin

import androidx.compose.ui.platform.ViewRootForTest
import org.junit.Before

/**
 * AppHarness that also lets Compose measure and lay out its windows while a test acts and waits.
 * Nothing draws under Robolectric, so without this a lazy list, which composes its items while it
 * is measured, shows no items after the first frame.
 */
abstract class LaidOutHarness : AppHarness() {
    private val laidOutRoots = mutableListOf<ViewRootForTest>()

    @Before
    fun collectRoots() {
        val harness = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = {
            harness?.invoke(it)
            laidOutRoots += it
        }
    }

    fun layout() {
        laidOutRoots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        idle(40)
    }

    fun await(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
        layout()
        shows(text)
    }

    fun tap(text: String) {
        layout()
        click(text)
        layout()
    }

    fun enter(label: String, value: String) {
        layout()
        type(label, value)
        layout()
    }
}
