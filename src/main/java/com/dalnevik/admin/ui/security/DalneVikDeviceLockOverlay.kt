/*
 * Draws a full-screen lock overlay that holds no state of its own and hands every user action to
 * callbacks from the caller. The back gesture is swallowed, and an opaque dark Box covers the
 * screen. Inside it, one column shows a logo, heading text, a primary unlock button, a text link
 * to device security and, when provided, a message line. The caller decides when the overlay
 * appears and when it goes away, by composing it or not.
 */
package com.dalnevik.admin.ui.security

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.R

/**
 * Stateless: each call redraws only from its three parameters. A null or blank message hides the
 * message row and its spacer entirely.
 */
@Composable
fun DalneVikDeviceLockOverlay(
    message: String?,
    onUnlock: () -> Unit,
    onOpenDeviceSecurity: () -> Unit
) {
    // Swallow back presses so the overlay cannot be dismissed
    BackHandler { }

    // The background's alpha byte is 0xFF, so the colour is fully opaque and nothing behind the
    // overlay shows through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0C0F)),
        contentAlignment = Alignment.Center
    ) {
        // The column wraps its content's height, so the Box's center alignment centers the whole
        // group vertically. The 28dp padding insets it from every edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo keeps its aspect ratio inside a box of full width and 145dp height, so a
            // wide image is limited by the width and a tall one by the height.
            Image(
                painter = painterResource(id = R.drawable.dalnevik_splash_logo),
                contentDescription = "Shree Car",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(145.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(40.dp))

            Text(
                text = "SECURE STAFF ACCESS",
                color = Color(0xFFED2426),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp
            )

            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = "Welcome back",
                color = Color.White,
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Unlock using your fingerprint, phone PIN, or pattern.",
                color = Color(0xFFADB0B7),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )

            Spacer(modifier = Modifier.height(36.dp))

            // Tapping only calls onUnlock, with no local change. The overlay stays on screen until
            // the caller stops composing it.
            Button(
                onClick = onUnlock,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFED2426)
                )
            ) {
                Text(
                    text = "UNLOCK SHREE CARS",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Only forwards the tap. Opening any settings screen is left to the caller.
            TextButton(
                onClick = onOpenDeviceSecurity
            ) {
                Text(
                    text = "PHONE SECURITY SETTINGS",
                    color = Color(0xFFB8BBC2),
                    fontSize = 12.sp
                )
            }

            // isNullOrBlank smart-casts message to a non-null String inside this branch, so Text
            // can take it. A value such as "   " counts as blank and shows nothing.
            if (!message.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = message,
                    color = Color(0xFFFF7777),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
