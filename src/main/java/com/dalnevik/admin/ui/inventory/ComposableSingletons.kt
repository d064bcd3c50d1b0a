package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
    /**
     * Each val is built once when the object loads, so every recomposition passes the same lambda
     * instance instead of a new one. The RowScope receiver matches a button-style content slot.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit =
        {
            InventorySymbol("back", Color.White, Modifier.size(16.dp))
            Spacer(Modifier.width(3.dp))
            Text("Back", color = Color.White, fontSize = 12.sp)
        }

    val `lambda-2`: @Composable RowScope.() -> Unit =
        {
            Text("Refresh", color = Color.White, fontSize = 12.sp)
        }

    val `lambda-3`: @Composable RowScope.() -> Unit =
        {
            Text(
                "+ ADD CAR",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight =
                    FontWeight.Bold,
            )
        }

    val `lambda-4` =
        @Composable {
            Text(
                "Search vehicle or stock ID...",
                color = InventoryMuted,
                fontSize = 13.sp,
            )
        }

    val `lambda-5` =
        @Composable {
            InventorySymbol("search", InventoryMuted, Modifier.size(19.dp))
        }

    val `lambda-6`: @Composable RowScope.() -> Unit =
        {
            Text("Clear", color = InventoryRed, fontSize = 11.sp)
        }

    val `lambda-7`: @Composable RowScope.() -> Unit =
        {
            Text("TRY AGAIN", color = InventoryRed)
        }

    val `lambda-8` =
        @Composable {
            // fillMaxWidth together with CenterHorizontally keeps the icon and both lines centred
            // across the full card width, whatever the text length.
            Column(
                Modifier.fillMaxWidth().padding(vertical = 45.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                InventorySymbol("car", InventoryMuted, Modifier.size(32.dp))
                Spacer(Modifier.height(12.dp))
                Text(
                    "No vehicles found",
                    color = InventoryBlack,
                    fontSize = 16.sp,
                    fontWeight =
                        FontWeight.Bold,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    "Try another search or status filter.",
                    color = InventoryMuted,
                    fontSize = 12.sp,
                )
            }
        }

    /**
     * This reads `lambda-8` while the object is being set up, and object properties initialize in
     * the order written. `lambda-8` must stay declared above this one, or its value here would
     * still be null.
     */
    val `lambda-9`: @Composable LazyItemScope.() -> Unit =
        {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, InventoryBorder),
                content = `lambda-8`,
            )
        }

    /**
     * The LazyItemScope receiver lets this fill a lazy list item slot, so the spinner sits in the
     * list itself rather than replacing it.
     */
    val `lambda-10`: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = InventoryRed)
            }
        }

    val `lambda-11`: @Composable RowScope.() -> Unit =
        {
            Text("CANCEL", color = InventoryMuted)
        }

    val `lambda-12`: @Composable RowScope.() -> Unit =
        {
            Text("CANCEL", color = InventoryMuted)
        }

    val `lambda-13` =
        @Composable {
            Text("Mark Vehicle Sold", fontWeight = FontWeight.Bold)
        }

    val `lambda-14` =
        @Composable {
            Text("Sold Price *")
        }

    val `lambda-15` =
        @Composable {
            // The currency sign is drawn in red apart from the label text.
            Text("₹", color = InventoryRed)
        }

    val `lambda-16` =
        @Composable {
            Text("Additional Cost (₹)")
        }

    val `lambda-17` =
        @Composable {
            Text("Additional Cost", fontWeight = FontWeight.Bold)
        }

    val `lambda-18`: @Composable RowScope.() -> Unit =
        {
            Text("CLOSE", color = InventoryMuted)
        }

    val `lambda-19` =
        @Composable {
            Text("Total Additional Cost (₹)")
        }

    val `lambda-20`: @Composable RowScope.() -> Unit =
        {
            Text("APPLY", color = InventoryRed)
        }

    val `lambda-21`: @Composable RowScope.() -> Unit =
        {
            Text("CANCEL", color = InventoryMuted)
        }

    val `lambda-22` =
        @Composable {
            InventorySymbol("more", InventoryBlack, Modifier.size(19.dp))
        }

    val `lambda-23` =
        @Composable {
            Text(
                "SHARE",
                Modifier.padding(horizontal = 11.dp, vertical = 11.dp),
                color = InventoryRed,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * The 9.dp vertical padding plus the 13.dp icon sits beside a text-only label that uses 11.dp
     * padding.
     */
    val `lambda-24` =
        @Composable {
            Row(
                Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "DETAILS",
                    color = InventoryRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(5.dp))
                InventorySymbol("next", InventoryRed, Modifier.size(13.dp))
            }
        }
}
