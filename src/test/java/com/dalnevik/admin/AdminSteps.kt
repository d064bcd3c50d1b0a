package com.dalnevik.admin

import android.view.View
import android.view.ViewGroup

/**
 * After the bottom bar's menu sheet closes, the activity's window has no focus and Robolectric runs
 * no further layout pass for it: new content composes but is never measured. Ask for one, as a frame would.
 */
fun AppHarness.relayout() {
    fun visit(view: View) {
        if (view.javaClass.simpleName == "AndroidComposeView") view.requestLayout()
        if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
    }
    visit(activity.window.decorView)
}

/** waitUntil, laying the window out on each check. */
fun AppHarness.settleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMs) { relayout(); idle(20); condition() }

fun AppHarness.settleFor(text: String, timeoutMs: Long = 20_000) = settleUntil(timeoutMs) { shows(text) }

/** Signs in, unlocks and opens entry of the bottom bar's Settings menu. */
fun AppHarness.openSettingsEntry(entry: String, username: String = "admin", password: String = "Admin@123") {
    launchPastIntro()
    signIn(username, password)
    waitFor("Home")
    unlock()
    click("Settings")
    waitFor(entry)
    click(entry)
    relayout()
    idle()
}
