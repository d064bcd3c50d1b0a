/*
 * Closes the startup screen once its video stage has finished playing.
 */
package com.dalnevik.admin

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.dismissStartupAfterVideo(
    showStartup: MutableState<Boolean>,
    startupStage: MutableState<String>,
    startupVideoFinished: MutableState<Boolean>,
    currentScreen: MutableState<String>
) {
    if (
        showStartup.value &&
        startupStage.value == "video" &&
        startupVideoFinished.value &&
        currentScreen.value != "restoring"
    ) {
        showStartup.value = false
    }
}
