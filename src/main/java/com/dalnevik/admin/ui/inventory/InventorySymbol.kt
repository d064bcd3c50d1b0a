/*
 * Draws each glyph on a Canvas, with every coordinate a fraction of the canvas width or height. A
 * glyph therefore scales to the modifier's size and stretches on a non-square box.
 * MasterSearchIcon and DetailBackArrow only pass fixed arguments to InventorySymbol.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Line glyphs of the inventory screens, drawn in the given colour to fill the modifier's size:
 * "back", "next", "search", "more" and "car". Any other name draws nothing.
 */
@Composable
internal fun InventorySymbol(name: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The stroke is a tenth of the shorter side, so a 16.dp canvas gets a 1.6.dp line. Filled
        // shapes, such as the "more" dots and the wheels, don't use it.
        val stroke = Stroke(width = size.minDimension * 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (name) {
            "back" -> drawPath(
                Path().apply {
                    // "back" and "next" mirror each other: back's tip is at 0.32 of the width,
                    // next's at 0.68.
                    moveTo(w * 0.62f, h * 0.2f)
                    lineTo(w * 0.32f, h * 0.5f)
                    lineTo(w * 0.62f, h * 0.8f)
                },
                color,
                style = stroke,
            )

            "next" -> drawPath(
                Path().apply {
                    moveTo(w * 0.38f, h * 0.2f)
                    lineTo(w * 0.68f, h * 0.5f)
                    lineTo(w * 0.38f, h * 0.8f)
                },
                color,
                style = stroke,
            )

            "search" -> {
                // On a square canvas the lens edge crosses the diagonal near 0.65, so the handle
                // starting at 0.66 begins just outside it.
                drawCircle(color, radius = size.minDimension * 0.3f, center = Offset(w * 0.44f, h * 0.44f), style = stroke)
                drawLine(color, Offset(w * 0.66f, h * 0.66f), Offset(w * 0.86f, h * 0.86f), stroke.width, StrokeCap.Round)
            }

            "more" -> for (row in 0..2) {
                // The filled dots sit at 22%, 50% and 78% of the height.
                drawCircle(color, radius = size.minDimension * 0.08f, center = Offset(w * 0.5f, h * (0.22f + 0.28f * row)))
            }

            "car" -> {
                // The body spans 45% to 71% of the height. The roof path starts and ends on its
                // top edge.
                drawRoundRect(
                    color,
                    topLeft = Offset(w * 0.08f, h * 0.45f),
                    size = Size(w * 0.84f, h * 0.26f),
                    cornerRadius = CornerRadius(w * 0.08f),
                    style = stroke,
                )
                drawPath(
                    Path().apply {
                        moveTo(w * 0.22f, h * 0.45f)
                        lineTo(w * 0.32f, h * 0.26f)
                        lineTo(w * 0.68f, h * 0.26f)
                        lineTo(w * 0.78f, h * 0.45f)
                    },
                    color,
                    style = stroke,
                )
                // The wheels are centred at 74% of the height, so they overlap the body's bottom
                // edge.
                drawCircle(color, radius = size.minDimension * 0.09f, center = Offset(w * 0.28f, h * 0.74f))
                drawCircle(color, radius = size.minDimension * 0.09f, center = Offset(w * 0.72f, h * 0.74f))
            }
        }
    }
}

// Leading icon of the brands & models search field.
@Composable
internal fun MasterSearchIcon(modifier: Modifier, color: Color) {
    InventorySymbol("search", color, modifier)
}

// White back chevron of the car detail header button.
@Composable
internal fun DetailBackArrow() {
    InventorySymbol("back", Color.White, Modifier.size(16.dp))
}
