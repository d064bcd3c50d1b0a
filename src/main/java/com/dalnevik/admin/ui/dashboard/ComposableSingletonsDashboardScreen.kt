/*
 * Holds two composable lambdas that the dashboard reuses: a bold red "REFRESH" label and a drawn
 * sign-out icon. Because they are fields of a single object, each lambda is created once instead
 * of on every recomposition.
 */
package com.dalnevik.admin.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Per-call-site immutable lambda instances for the dashboard screen.
 */
object ComposableSingletonsDashboardScreen {
    /**
     * The RowScope receiver lets this label go straight into row-scoped content slots, such as a
     * button's content.
     */
    @JvmField
    val refreshText: @Composable (RowScope.() -> Unit) = { Text("REFRESH", color = BrandRed, fontSize = 12.sp, fontWeight = FontWeight.Bold) }

    /**
     * The arc runs from -45° through 270°, leaving a 90° gap centred at the top, and the line
     * drops from the top centre to 48% of the height. The stroke width is converted from 2.4dp to
     * pixels inside the draw scope, so it follows screen density.
     */
    @JvmField
    val signOutIcon: @Composable (() -> Unit) = { Canvas(modifier = Modifier.size(23.dp), onDraw = { val stroke = 2.4.dp.toPx(); drawArc(Color.White, -45f, 270f, false, style = Stroke(stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round)); drawLine(Color.White, Offset(size.width / 2f, 0f), Offset(size.width / 2f, size.height * 0.48f), stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round) }) }

}
