/*
 * Shared profile colours and a back-arrow icon. The icon is drawn on a 14dp Canvas instead of
 * loaded as an image, so it scales with its box.
 */
package com.dalnevik.admin.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

internal val ProfileRed = Color(0xFFED2426)
internal val ProfileMuted = Color(0xFF697386)

@Composable
internal fun ProfileBackArrow() {
    Canvas(Modifier.size(14.dp)) {
        // Points are fractions of the box: the tip sits at 30% width and mid height, and both arms
        // end at 62% width. The 2dp stroke is converted to pixels because drawLine takes pixel
        // widths.
        val stroke = 2.dp.toPx()
        // Two strokes meeting at the left middle make a left-pointing chevron.
        drawLine(Color.White, Offset(size.width * 0.62f, size.height * 0.18f), Offset(size.width * 0.3f, size.height * 0.5f), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(size.width * 0.3f, size.height * 0.5f), Offset(size.width * 0.62f, size.height * 0.82f), stroke, StrokeCap.Round)
    }
}
