/*
 * Moves the startup sequence from the logo stage to the video stage after a 2.5-second wait.
 */
package com.dalnevik.admin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun MainActivity.showVideoAfterLogo(
    showStartup: MutableState<Boolean>,
    startupStage: MutableState<String>
) {
    if (showStartup.value && startupStage.value == "logo") {
        delay(2500)

        startupStage.value = "video"
    }
}
