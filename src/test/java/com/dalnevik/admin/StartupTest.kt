/*
 * Launches without skipping the intro, expects the logo view at once, and then waits up to five
 * seconds for a VideoView.
 */
package com.dalnevik.admin

import android.widget.VideoView
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartupTest : AppHarness() {
    @Test
    fun introLogoThenClip() {
        launch()
        assertNotNull(findView(activity.window.decorView) { it.contentDescription == "Example Motors Admin logo" })
        waitUntil(5_000) { findView(activity.window.decorView) { it is VideoView } != null }
    }
}
