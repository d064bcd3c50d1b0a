/*
 * Shared pieces for the composables in this package: three colours, a magnifier and a back chevron
 * drawn on a Canvas, and a centred title-and-message block. The icons give every point as a
 * fraction of the canvas size and convert stroke widths from dp to pixels, so each one scales with
 * the size its Canvas is given.
 */
package com.dalnevik.admin.ui.users

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val UsersRed = Color(0xFFED2426)
internal val UsersBlack = Color(0xFF101115)
internal val UsersMuted = Color(0xFF697386)

@Composable
internal fun UsersSearchIcon() {
    // At 18 dp the ring's centre sits at 7.56 dp and its radius is 5.4 dp, so the ring spans about
    // 2.2 dp to 13 dp on each axis.
    Canvas(Modifier.size(18.dp)) {
        val stroke = 1.8.dp.toPx()
        // A ring in the upper left and a handle running to the lower right corner.
        drawCircle(UsersMuted, radius = size.width * 0.3f, center = Offset(size.width * 0.42f, size.height * 0.42f), style = Stroke(stroke))
        // The handle starts at 0.64, about 0.31 of the width from the ring's centre along the
        // diagonal, just past the radius of 0.3, so it leaves the ring's edge instead of crossing
        // inside it.
        drawLine(UsersMuted, Offset(size.width * 0.64f, size.height * 0.64f), Offset(size.width * 0.9f, size.height * 0.9f), stroke, StrokeCap.Round)
    }
}

@Composable
internal fun UsersMessage(title: String, message: String) {
    // Both lines are centred and held 5 dp apart, inside 24 dp of padding on every side.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(title, color = UsersBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = UsersMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun UsersBackArrow() {
    // On this 14 dp canvas the chevron's tip is at 4.2 dp from the left and its arms reach 8.7 dp.
    Canvas(Modifier.size(14.dp)) {
        val stroke = 2.dp.toPx()
        // Two strokes meeting at the left middle make a left-pointing chevron.
        drawLine(Color.White, Offset(size.width * 0.62f, size.height * 0.18f), Offset(size.width * 0.3f, size.height * 0.5f), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(size.width * 0.3f, size.height * 0.5f), Offset(size.width * 0.62f, size.height * 0.82f), stroke, StrokeCap.Round)
    }
}
