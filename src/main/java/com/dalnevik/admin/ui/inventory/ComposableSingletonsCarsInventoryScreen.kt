/*
 * Holds the fixed labels, icons, placeholders and empty or loading states of the cars inventory
 * screen as properties of one object, so each composable lambda is created once, when the object
 * initializes, and the same instance is passed on every recomposition. The receiver type of each
 * property decides where it can be used: RowScope lambdas go into content slots that provide a
 * Row, LazyItemScope lambdas are emitted as lazy list items, and the receiverless ones fill plain
 * composable slots such as titles, labels, placeholders and icons. None of the lambdas takes
 * parameters, so any text or style change here applies wherever that property is passed.
 */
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
internal object ComposableSingletonsCarsInventoryScreen {
    /**
     * Draws a 16dp symbol, a 3dp gap and the label, placed left to right by the Row that supplies
     * the RowScope receiver.
     */
    val backButtonLabel: @Composable RowScope.() -> Unit =
        {
            InventorySymbol("back", Color.White, Modifier.size(16.dp))
            Spacer(Modifier.width(3.dp))
            Text("Back", color = Color.White, fontSize = 12.sp)
        }

    val refreshText: @Composable RowScope.() -> Unit =
        {
            Text("Refresh", color = Color.White, fontSize = 12.sp)
        }

    val addCarText: @Composable RowScope.() -> Unit =
        {
            Text(
                "+ ADD CAR",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight =
                    FontWeight.Bold,
            )
        }

    /**
     * No receiver is declared, and the type is inferred from the annotated lambda, so this is a
     * plain composable with no receiver that fits any slot which doesn't provide a scope.
     */
    val searchPlaceholder =
        @Composable {
            Text(
                "Search vehicle or stock ID...",
                color = InventoryMuted,
                fontSize = 13.sp,
            )
        }

    val searchIcon =
        @Composable {
            InventorySymbol("search", InventoryMuted, Modifier.size(19.dp))
        }

    /**
     * Uses the red accent at 11sp, one size smaller than the white 12sp Back and Refresh labels.
     */
    val clearText: @Composable RowScope.() -> Unit =
        {
            Text("Clear", color = InventoryRed, fontSize = 11.sp)
        }

    val tryAgainText: @Composable RowScope.() -> Unit =
        {
            Text("TRY AGAIN", color = InventoryRed)
        }

    /**
     * The column is centered across the full width. Its fixed vertical space beyond the two text
     * lines is 45 + 32 + 12 + 5 + 45 = 139dp: the top padding, the symbol, the two gaps and the
     * bottom padding.
     */
    val noVehiclesContent =
        @Composable {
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
     * This reads `noVehiclesContent` while the object is being set up, and object properties initialize in
     * the order written. `noVehiclesContent` must stay declared above this one, or its value here would
     * still be null.
     */
    val noVehiclesCard: @Composable LazyItemScope.() -> Unit =
        {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, InventoryBorder),
                content = noVehiclesContent,
            )
        }

    /**
     * fillMaxWidth stretches the Box to the item's width, so Center puts the spinner mid-row; the
     * 32dp padding on every side gives the spinner space around it inside the item.
     */
    val loadingBox: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = InventoryRed)
            }
        }

    /**
     * This, saleCancelText and costEditCancelText draw the same muted CANCEL text but are separate
     * instances, so restyling one leaves the other two unchanged.
     */
    val statusChangeCancelText: @Composable RowScope.() -> Unit =
        {
            Text("CANCEL", color = InventoryMuted)
        }

    val saleCancelText: @Composable RowScope.() -> Unit =
        {
            Text("CANCEL", color = InventoryMuted)
        }

    val markSoldDialogTitle =
        @Composable {
            Text("Mark Vehicle Sold", fontWeight = FontWeight.Bold)
        }

    val soldPriceLabel =
        @Composable {
            Text("Sold Price *")
        }

    /**
     * The symbol is drawn in the red accent, unlike the label texts, which keep the default text
     * color.
     */
    val rupeePrefix =
        @Composable {
            Text("₹", color = InventoryRed)
        }

    val additionalCostLabel =
        @Composable {
            Text("Additional Cost (₹)")
        }

    val additionalCostDialogTitle =
        @Composable {
            Text("Additional Cost", fontWeight = FontWeight.Bold)
        }

    val closeText: @Composable RowScope.() -> Unit =
        {
            Text("CLOSE", color = InventoryMuted)
        }

    val totalAdditionalCostLabel =
        @Composable {
            Text("Total Additional Cost (₹)")
        }

    val applyText: @Composable RowScope.() -> Unit =
        {
            Text("APPLY", color = InventoryRed)
        }

    val costEditCancelText: @Composable RowScope.() -> Unit =
        {
            Text("CANCEL", color = InventoryMuted)
        }

    val moreIcon =
        @Composable {
            InventorySymbol("more", InventoryBlack, Modifier.size(19.dp))
        }

    /**
     * The padding is applied to the Text itself, so its measured size is the text plus 22dp in
     * width and 22dp in height.
     */
    val shareText =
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
     * The horizontal padding matches SHARE at 11dp, but the vertical padding is 9dp, 2dp less than
     * SHARE's. The row lays out the text, a 5dp gap and a 13dp symbol, centered on one line.
     */
    val detailsLabel =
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
