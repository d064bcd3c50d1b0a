/*
 * Plays a bundled raw video full-screen over black in a VideoView, then calls onFinished at most
 * once, when playback completes, reports an error, fails to load, or 15 seconds pass. The
 * LaunchedEffect wires the listeners and starts loading. The shared completed flag guards every
 * finishing path, so only the first one fires the callback. The DisposableEffect stops playback
 * when the splash leaves composition.
 */
package com.dalnevik.admin.ui.startup

import android.media.AudioAttributes
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.dalnevik.admin.R
import kotlinx.coroutines.delay

@Composable
fun DalneVikLaunchSplash(onFinished: () -> Unit) {
    val context = LocalContext.current
    // The long-running effect reads this holder, so it always calls the newest onFinished without
    // being restarted.
    val latestOnFinished = rememberUpdatedState(onFinished)
    val completed = remember { mutableStateOf(false) }
    val videoUri = remember(context) {
        Uri.parse("android.resource://${context.packageName}/${R.raw.shree_cars_intro_android}")
    }
    // One VideoView is kept across recompositions, so the effect and the dispose hook act on the
    // view that is on screen.
    val videoView = remember(context) {
        VideoView(context)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        AndroidView(
            factory = { videoView },
            modifier = Modifier.fillMaxSize()
        )
    }

    LaunchedEffect(videoView) {
        fun finishOnce() {
            if (!completed.value) {
                completed.value = true
                latestOnFinished.value()
            }
        }

        videoView.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = false
            mediaPlayer.setVolume(1f, 1f)
            videoView.start()
        }
        videoView.setOnCompletionListener {
            finishOnce()
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog and fires
        // no completion callback afterwards.
        videoView.setOnErrorListener { _, _, _ ->
            finishOnce()
            true
        }
        videoView.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
        )

        // If setting the URI throws, the splash ends at once instead of waiting for the fallback.
        try {
            videoView.setVideoURI(videoUri)
        } catch (_: Exception) {
            finishOnce()
        }

        // Fallback in case playback never reports completion or an error.
        delay(15_000)
        // This does nothing if another path already finished. If the splash is disposed first, the
        // delay is cancelled and this line never runs.
        finishOnce()
    }

    DisposableEffect(videoView) {
        onDispose {
            videoView.stopPlayback()
        }
    }
}
