/*
 * Brand red used by the dashboard screen and its reusable label and icon lambdas.
 */
package com.dalnevik.admin.ui.dashboard

import androidx.compose.ui.graphics.Color

internal val BrandRed = Color(0xFFED2426)
