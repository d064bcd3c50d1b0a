/*
 * Draws one gallery thumbnail in a lazy list. It looks up the item by index, renders its remote
 * image inside a fixed-size rounded card, and makes it the selection when tapped. Selection lives
 * in the shared selectedIndex, so reading it during composition ties each thumbnail's border to
 * that state.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VehicleGalleryItemContent(
    private val items: List<VehicleGalleryItem>,
    private val selectedIndex: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The selected thumbnail gets a 2 dp DetailRed border and the others a 1 dp DetailBorder
        // one; for example, tapping index 3 sets selectedIndex to 3.
        val isSelected = index == selectedIndex.intValue

        Surface(
            modifier = Modifier
                .size(width = 80.dp, height = 63.dp)
                .clickable { selectedIndex.intValue = index },
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            border = BorderStroke(
                if (isSelected) 2.dp else 1.dp,
                if (isSelected) DetailRed else DetailBorder
            )
        ) {
            VehicleRemoteImage(
                item.url,
                item.altText,
                Modifier.fillMaxSize(),
                350
            )
        }
    }
}
