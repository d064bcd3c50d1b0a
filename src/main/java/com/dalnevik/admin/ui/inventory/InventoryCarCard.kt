/*
 * Draws one car card of the inventory list and hands its buttons back to the caller.
 * InventoryCarCard runs InventoryCarCardContent inside the composer it is given. The content uses
 * permissions and actionRights to decide which stock actions the "more" menu offers. No menu
 * choice changes data here: each one closes the menu and calls onStatusChange, onSaleClick or
 * onCostEditClick with the car, so the caller decides what follows. Only SHARE acts on its own,
 * through shareCar, which uses the Context read during composition.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.InventoryCar
import com.dalnevik.admin.core.network.InventoryPermissions
import java.util.Locale
import org.json.JSONObject

/**
 * Called from ItemContent's compiled-form code, which hands over its own Composer and change
 * flags. The card is InventoryCarCardContent, run in that composer as a composable lambda (whose
 * compiled form takes the composer and the flags; only the force bit applies to it).
 */
@Suppress("UNCHECKED_CAST")
internal fun InventoryCarCard(
    car: InventoryCar,
    permissions: InventoryPermissions,
    actionRights: JSONObject,
    isUpdatingStatus: Boolean,
    onClick: () -> Unit,
    onEditClick: () -> Unit,
    onStatusChange: (InventoryCar, String) -> Unit,
    onSaleClick: (InventoryCar) -> Unit,
    onCostEditClick: (InventoryCar) -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The lambda captures every argument, so a new one is built on each call. `changed and 1`
    // keeps only the lowest bit: for example, 0b1011 gives 1 and 0b1010 gives 0.
    val content: @Composable () -> Unit = {
        InventoryCarCardContent(
            car, permissions, actionRights, isUpdatingStatus, onClick, onEditClick, onStatusChange, onSaleClick, onCostEditClick,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed and 1)
}

/**
 * One car of the inventory list: photo, status, name, stock id, specs, asking price (only with
 * canViewAskingPrice) and publish state, with EDIT (canEdit), SHARE (when the car has a share
 * link) and DETAILS. The "more" menu offers the stock actions; actionRights may switch each of
 * change_status, mark_sold and additional_cost off or on, and otherwise they follow canEdit.
 */
@Composable
private fun InventoryCarCardContent(
    car: InventoryCar,
    permissions: InventoryPermissions,
    actionRights: JSONObject,
    isUpdatingStatus: Boolean,
    onClick: () -> Unit,
    onEditClick: () -> Unit,
    onStatusChange: (InventoryCar, String) -> Unit,
    onSaleClick: (InventoryCar) -> Unit,
    onCostEditClick: (InventoryCar) -> Unit,
) {
    // Read here during composition because shareCar runs later in a click handler, where
    // composition locals can't be read.
    val context = LocalContext.current
    // Each card remembers its own menu state. Every menu item sets it to false before calling its
    // callback, so the menu closes before the caller reacts.
    var menuOpen by remember { mutableStateOf(false) }
    // optBoolean uses permissions.canEdit only when the key is absent. A present value wins either
    // way. For example, with canEdit false and {"mark_sold":true}, Mark Sold still appears.
    val canChangeStatus = actionRights.optBoolean("change_status", permissions.canEdit)
    // A car whose status is "sold" never gets Mark Sold, whatever its rights say.
    val canMarkSold = actionRights.optBoolean("mark_sold", permissions.canEdit) && car.status != "sold"
    val canEditCost = actionRights.optBoolean("additional_cost", permissions.canEdit)
    // Drops the car's current status. For example, "reserved" leaves Mark Available and Hide
    // Vehicle. A status outside these three, such as "sold", keeps all three options.
    val statusOptions = listOf("available" to "Mark Available", "reserved" to "Mark Reserved", "hidden" to "Hide Vehicle")
        .filter { it.first != car.status }

    // Tapping anywhere on the card calls the same onClick as the DETAILS button.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, InventoryBorder),
    ) {
        Column {
            Box {
                VehicleRemoteImage(car.mainImageUrl, car.name, Modifier.fillMaxWidth().height(180.dp), 840)
                // Box stacks its children from the top-left, so the status badge sits over the
                // photo's corner. A blank statusLabel falls back to the raw status key.
                Surface(Modifier.padding(10.dp), shape = RoundedCornerShape(8.dp), color = Color.White) {
                    Text(
                        car.statusLabel.ifBlank { car.status },
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                        color = InventoryBlack,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the name and stock id all the width not taken by the menu
                    // button, so the button stays at the right even when the name wraps to two
                    // lines.
                    Column(Modifier.weight(1f)) {
                        Text(
                            car.name,
                            color = InventoryBlack,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text("Stock ID ${car.stockId}", color = InventoryMuted, fontSize = 11.sp)
                    }
                    // The whole menu button is left out when no action is allowed, rather than
                    // shown with an empty menu.
                    if (canChangeStatus || canMarkSold || canEditCost) {
                        Box {
                            // The button is disabled while a status update runs, so a new menu
                            // can't be opened until the update finishes.
                            IconButton(
                                onClick = { menuOpen = true },
                                enabled = !isUpdatingStatus,
                                content = ComposableSingletonsCarsInventoryScreen.moreIcon,
                            )
                            // Placed in the same Box as the button so the menu opens anchored to
                            // it.
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                if (canChangeStatus) {
                                    // The raw status key, not the label, goes to onStatusChange.
                                    statusOptions.forEach { (status, label) ->
                                        DropdownMenuItem(
                                            text = { Text(label) },
                                            onClick = {
                                                menuOpen = false
                                                onStatusChange(car, status)
                                            },
                                        )
                                    }
                                }
                                if (canMarkSold) {
                                    DropdownMenuItem(
                                        text = { Text("Mark Sold") },
                                        onClick = {
                                            menuOpen = false
                                            onSaleClick(car)
                                        },
                                    )
                                }
                                if (canEditCost) {
                                    DropdownMenuItem(
                                        text = { Text("Additional Cost") },
                                        onClick = {
                                            menuOpen = false
                                            onCostEditClick(car)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // listOfNotNull drops a missing year or kilometres, and ifBlank turns a blank fuel
                // or transmission into null. For example, 2019, 45000, "" and "Manual" give "2019
                // · 45000 km · Manual".
                val specs = listOfNotNull(
                    car.year?.toString(),
                    car.kilometres?.let { "$it km" },
                    car.fuel.ifBlank { null },
                    car.transmission.ifBlank { null },
                )
                if (specs.isNotEmpty()) Text(specs.joinToString(" · "), color = InventoryMuted, fontSize = 12.sp)
                // Without canViewAskingPrice the price line is left out entirely. With it, a null
                // price shows "Asking price not set".
                if (permissions.canViewAskingPrice) {
                    Text(
                        car.askingPrice?.let { "₹ $it" } ?: "Asking price not set",
                        color = InventoryRed,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A non-blank publishStatus is shown as given. Otherwise the text comes from
                // isPublished, so "draft" becomes "Draft". The colour always follows isPublished,
                // even when publishStatus says something else.
                Text(
                    car.publishStatus.ifBlank { if (car.isPublished) "published" else "draft" }
                        .replaceFirstChar { it.titlecase(Locale.ROOT) },
                    color = if (car.isPublished) DetailGreen else InventoryMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (isUpdatingStatus) LinearProgressIndicator(Modifier.fillMaxWidth(), color = InventoryRed)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // EDIT depends only on canEdit; actionRights does not affect it.
                    if (permissions.canEdit) {
                        Surface(
                            onClick = onEditClick,
                            shape = RoundedCornerShape(10.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, InventoryBorder),
                        ) {
                            Text(
                                "EDIT",
                                Modifier.padding(horizontal = 11.dp, vertical = 11.dp),
                                color = InventoryBlack,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The button appears for any non-null shareUrl.
                    car.shareUrl?.let { url ->
                        Surface(
                            onClick = { shareCar(context, car, url) },
                            shape = RoundedCornerShape(10.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, InventoryRed),
                            content = ComposableSingletonsCarsInventoryScreen.shareText,
                        )
                    }
                    // The weighted Spacer takes the free width and pushes DETAILS to the right
                    // edge.
                    Spacer(Modifier.weight(1f))
                    Surface(
                        onClick = onClick,
                        shape = RoundedCornerShape(10.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, InventoryRed),
                        content = ComposableSingletonsCarsInventoryScreen.detailsLabel,
                    )
                }
            }
        }
    }
}

// Offers the car's public link to any app that shares text.
private fun shareCar(context: Context, car: InventoryCar, url: String) {
    // A plain-text send puts the car name in the subject and the name plus the link, on a new
    // line, in the body.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, car.name)
        putExtra(Intent.EXTRA_TEXT, "${car.name}\n$url")
    }
    // Wrapping the intent in a chooser shows the app picker on every share.
    context.startActivity(Intent.createChooser(send, "Share vehicle"))
}
