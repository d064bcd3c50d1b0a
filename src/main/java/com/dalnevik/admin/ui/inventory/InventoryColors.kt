/*
 * Shared colour constants for the inventory UI. The Detail and Brand values repeat the Inventory
 * ones, so a change to one must be copied to the others to keep them matching.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.ui.graphics.Color

// Palette of the inventory list, car detail and brands & models screens.
internal val InventoryRed = Color(0xFFED2426)
internal val InventoryMuted = Color(0xFF667085)
internal val InventoryBlack = Color(0xFF101828)
internal val InventoryBorder = Color(0xFFE4E7EC)

internal val DetailRed = Color(0xFFED2426)
internal val DetailMuted = Color(0xFF667085)
internal val DetailGreen = Color(0xFF12B76A)
internal val DetailBorder = Color(0xFFE4E7EC)

internal val BrandRed = Color(0xFFED2426)
internal val BrandMuted = Color(0xFF667085)
