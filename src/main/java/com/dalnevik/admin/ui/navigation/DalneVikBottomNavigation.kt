/*
 * Draws a four-tab bottom bar and, for three of the tabs, a modal sheet that lists the screens in
 * that tab's group. The caller's current route is mapped to one of four groups to pick the
 * highlighted tab, and the same route marks the active row inside the sheet. One remembered
 * nullable string, openedMenu, decides which sheet is showing: the Cars, Enquiry and Settings tabs
 * set it, and dismissing, the close button, a row tap or a change of screen or enabled state clear
 * it. Row taps and the Home tab report a route through onNavigate, NavTab lays out each tab, and
 * NavGlyph draws its icon.
 */
package com.dalnevik.admin.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

private val NavRed = Color(0xFFED2426)
private val NavInk = Color(0xFF101115)
private val NavMuted = Color(0xFF697386)
private val NavBorder = Color(0xFFE2E6EE)
private val NavBackground = Color(0xFFF7F8FA)
private val NavSelected = Color(0xFFFFEBED)

/**
 * One row in a sheet: route is passed to onNavigate and compared with currentScreen to mark the
 * row active, and initials fill the square badge on the left.
 */
private data class MenuEntry(
    val route: String,
    val title: String,
    val description: String,
    val initials: String
)

/**
 * When enabled is false the tabs are greyed and ignore taps, and no sheet is composed.
 * canViewProfitReports only adds one row to the settings sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DalneVikBottomNavigation(
    currentScreen: String,
    enabled: Boolean = true,
    canViewProfitReports: Boolean = false,
    onNavigate: (String) -> Unit
) {
    // Null means no sheet is shown; otherwise "cars", "enquiry" or "settings". Any other non-null
    // value would fall into the settings branches below.
    var openedMenu by remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-height stop.
    val menuSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Unlisted routes, including "dashboard" which Home navigates to, count as "home". For example
    // "users_edit" lights the Settings tab, but no sheet row has that route, so no row is marked
    // active.
    val selectedGroup = when (currentScreen) {
        "inventory", "brands_models" -> "cars"
        "test_drives", "sell_car", "bookings" -> "enquiry"
        "my_profile", "users", "users_add", "users_edit", "profit_reports", "settings" -> "settings"
        else -> "home"
    }

    // Close any open menu when the screen changes or navigation gets disabled
    LaunchedEffect(currentScreen, enabled) {
        // Both branches leave openedMenu null, and the effect runs again only when one of its two
        // keys changes, not on every recomposition.
        if (!enabled || openedMenu != null) openedMenu = null
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 14.dp,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    ) {
        // navigationBarsPadding keeps the tabs above the system navigation bar while the white
        // Surface still extends beneath it.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(NavBorder))
            // Each NavTab takes weight 1f, so the four tabs split the width equally inside the
            // fixed 76dp height.
            Row(
                modifier = Modifier.fillMaxWidth().height(76.dp).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Home is the only tab that navigates directly; it also clears openedMenu so no
                // sheet stays open over the dashboard.
                NavTab("Home", "home", selectedGroup == "home", enabled) {
                    openedMenu = null
                    onNavigate("dashboard")
                }
                // These tabs only open their sheet, and navigation waits for a row tap. Tapping
                // the tab of the sheet already shown writes the same value, so nothing changes.
                NavTab("Cars", "cars", selectedGroup == "cars", enabled) { openedMenu = "cars" }
                NavTab("Enquiry", "enquiry", selectedGroup == "enquiry", enabled) { openedMenu = "enquiry" }
                NavTab("Settings", "settings", selectedGroup == "settings", enabled) { openedMenu = "settings" }
            }
        }
    }

    // The local copy of the delegated state lets Kotlin smart-cast it to a non-null String for the
    // when branches below.
    val selected = openedMenu
    // The sheet exists only while this condition holds, so disabling the bar removes it at once,
    // even before the effect above resets openedMenu.
    if (selected != null && enabled) {
        val title = when (selected) {
            "cars" -> "Manage Cars"
            "enquiry" -> "Manage Enquiries"
            else -> "Settings & Reports"
        }
        val subtitle = when (selected) {
            "cars" -> "Vehicle catalogue and showroom inventory"
            "enquiry" -> "Customer requests, reservations and sales"
            else -> "Your account, staff and business reports"
        }
        // With canViewProfitReports false the settings sheet has two rows, My Profile and Users;
        // with true it has three, with Profit Reports last.
        val menuItems = when (selected) {
            "cars" -> listOf(
                MenuEntry("brands_models", "Brands & Models", "Manage vehicle brands and models", "BM"),
                MenuEntry("inventory", "Car Inventory", "Add, publish and manage vehicles", "CI")
            )
            "enquiry" -> listOf(
                MenuEntry("test_drives", "Test Drives", "Customer enquiries and appointments", "TD"),
                MenuEntry("bookings", "Bookings", "Reservations, payments and sales", "BK"),
                MenuEntry("sell_car", "Sell Car", "Customer vehicle selling enquiries", "SC")
            )
            else -> listOf(
                MenuEntry("my_profile", "My Profile", "Your staff account information", "MP"),
                MenuEntry("users", "Users", "Staff accounts and permissions", "US")
            ) + if (canViewProfitReports) listOf(
                MenuEntry("profit_reports", "Profit Reports", "View sold vehicle profitability", "PR")
            ) else emptyList()
        }

        // onDismissRequest runs on a scrim tap, a swipe down or back; clearing openedMenu removes
        // the sheet from composition.
        ModalBottomSheet(
            onDismissRequest = { openedMenu = null },
            sheetState = menuSheetState,
            containerColor = Color.White,
            contentColor = NavInk,
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            scrimColor = Color.Black.copy(alpha = 0.42f),
            dragHandle = {
                Box(Modifier.padding(top = 12.dp).width(42.dp).height(4.dp).background(NavBorder, RoundedCornerShape(50)))
            }
        ) {
            Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("SHREE CARS", color = NavRed, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
                        Spacer(Modifier.height(7.dp))
                        Text(title, color = NavInk, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(subtitle, color = NavMuted, fontSize = 12.sp)
                    }
                    // Round close button; its Canvas draws an X from two diagonals across a 14dp
                    // square.
                    Surface(
                        modifier = Modifier.size(40.dp).clickable { openedMenu = null },
                        shape = RoundedCornerShape(50),
                        color = NavBackground
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Canvas(Modifier.size(14.dp)) {
                                drawLine(NavInk, Offset(0f, 0f), Offset(size.width, size.height), 2.dp.toPx(), StrokeCap.Round)
                                drawLine(NavInk, Offset(size.width, 0f), Offset(0f, size.height), 2.dp.toPx(), StrokeCap.Round)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(3.dp))
                HorizontalDivider(color = NavBorder)

                // isActive compares the exact route, so only the row for the screen on display
                // gets the red border and filled badge, not every row in the group.
                menuItems.forEach { item ->
                    val isActive = item.route == currentScreen
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = if (isActive) Color(0xFFFFF6F6) else Color(0xFFF8F9FB),
                        border = BorderStroke(1.dp, if (isActive) NavRed else NavBorder)
                    ) {
                        // clickable comes before padding, so the 14dp padding is inside the tap
                        // area. A tap clears openedMenu first, then reports the route.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { openedMenu = null; onNavigate(item.route) }.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Surface(
                                modifier = Modifier.size(46.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = if (isActive) NavRed else Color(0xFFFFE8E9)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(item.initials, color = if (isActive) Color.White else NavRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            Column(Modifier.weight(1f)) {
                                Text(item.title, color = NavInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(3.dp))
                                Text(item.description, color = NavMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            // Chevron: two strokes that meet at 66% of the width and mid-height.
                            Canvas(Modifier.size(18.dp)) {
                                drawLine(NavRed, Offset(size.width * 0.40f, size.height * 0.22f), Offset(size.width * 0.66f, size.height * 0.5f), 2.dp.toPx(), StrokeCap.Round)
                                drawLine(NavRed, Offset(size.width * 0.66f, size.height * 0.5f), Offset(size.width * 0.40f, size.height * 0.78f), 2.dp.toPx(), StrokeCap.Round)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The RowScope receiver is what allows weight(1f) here. Disabled wins over selected for the tint,
 * but the highlight box and bold label follow selected alone, so a disabled current tab keeps its
 * pale background with a faded grey icon and label.
 */
@Composable
private fun RowScope.NavTab(label: String, group: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val color = when {
        !enabled -> NavMuted.copy(alpha = 0.45f)
        selected -> NavRed
        else -> NavMuted
    }
    // With enabled false the tab still takes its share of the width but ignores taps.
    Column(
        modifier = Modifier.weight(1f).fillMaxHeight().clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.width(58.dp).height(38.dp).background(if (selected) NavSelected else Color.Transparent, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) { NavGlyph(group, color) }
        Spacer(Modifier.height(5.dp))
        Text(label, color = color, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * Picks a drawing by group key; every coordinate is a fraction of w and h, so the icon scales with
 * the Canvas size. An unknown key draws nothing.
 */
@Composable
private fun NavGlyph(group: String, tint: Color) {
    Canvas(modifier = Modifier.size(23.dp)) {
        val w = size.width
        val h = size.height
        // One shared Stroke style, so the paths are drawn as outlines and not filled.
        val stroke = Stroke(width = 1.9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (group) {
            "home" -> {
                val path = Path()
                // Roof is one subpath; each moveTo starts a new one, so the walls and the door are
                // not joined to the roof.
                path.moveTo(w * 0.12f, h * 0.47f)
                path.lineTo(w * 0.50f, h * 0.13f)
                path.lineTo(w * 0.88f, h * 0.47f)
                path.moveTo(w * 0.23f, h * 0.44f)
                path.lineTo(w * 0.23f, h * 0.87f)
                path.lineTo(w * 0.77f, h * 0.87f)
                path.lineTo(w * 0.77f, h * 0.44f)
                path.moveTo(w * 0.43f, h * 0.87f)
                path.lineTo(w * 0.43f, h * 0.63f)
                path.lineTo(w * 0.57f, h * 0.63f)
                path.lineTo(w * 0.57f, h * 0.87f)
                drawPath(path, tint, style = stroke)
            }
            "cars" -> {
                val path = Path()
                // Body outline is closed back to its start, then a separate line marks the window
                // base at 45% height.
                path.moveTo(w * 0.12f, h * 0.55f)
                path.lineTo(w * 0.25f, h * 0.45f)
                path.lineTo(w * 0.35f, h * 0.27f)
                path.lineTo(w * 0.65f, h * 0.27f)
                path.lineTo(w * 0.75f, h * 0.45f)
                path.lineTo(w * 0.88f, h * 0.55f)
                path.lineTo(w * 0.88f, h * 0.74f)
                path.lineTo(w * 0.12f, h * 0.74f)
                path.close()
                path.moveTo(w * 0.25f, h * 0.45f)
                path.lineTo(w * 0.75f, h * 0.45f)
                drawPath(path, tint, style = stroke)
                // No style is given, so the wheels are filled. Centred at 0.77h with radius 0.06w,
                // they overlap the body's bottom edge at 0.74h.
                drawCircle(tint, radius = w * 0.06f, center = Offset(w * 0.28f, h * 0.77f))
                drawCircle(tint, radius = w * 0.06f, center = Offset(w * 0.72f, h * 0.77f))
            }
            "enquiry" -> {
                val path = Path()
                // Closed rectangle for a sheet of paper, then three separate lines of text inside
                // it.
                path.moveTo(w * 0.19f, h * 0.19f)
                path.lineTo(w * 0.81f, h * 0.19f)
                path.lineTo(w * 0.81f, h * 0.87f)
                path.lineTo(w * 0.19f, h * 0.87f)
                path.close()
                path.moveTo(w * 0.32f, h * 0.42f)
                path.lineTo(w * 0.68f, h * 0.42f)
                path.moveTo(w * 0.32f, h * 0.60f)
                path.lineTo(w * 0.68f, h * 0.60f)
                path.moveTo(w * 0.32f, h * 0.76f)
                path.lineTo(w * 0.68f, h * 0.76f)
                drawPath(path, tint, style = stroke)
            }
            "settings" -> {
                // Two stroked rings of radius 0.30w and 0.12w around the centre, with eight spokes
                // outside them.
                val center = Offset(w * 0.50f, h * 0.50f)
                drawCircle(tint, radius = w * 0.30f, center = center, style = stroke)
                drawCircle(tint, radius = w * 0.12f, center = center, style = stroke)
                // Steps of PI/4 give spokes every 45 degrees. For i = 0 the angle is 0, so a spoke
                // runs from (0.82w, 0.5h) to (0.93w, 0.5h), starting just outside the 0.30w outer
                // ring.
                repeat(8) { i ->
                    val ang = Math.PI * i / 4.0
                    val start = Offset(center.x + w * 0.32f * cos(ang).toFloat(), center.y + h * 0.32f * sin(ang).toFloat())
                    val end = Offset(center.x + w * 0.43f * cos(ang).toFloat(), center.y + h * 0.43f * sin(ang).toFloat())
                    drawLine(tint, start, end, 1.9.dp.toPx(), StrokeCap.Round)
                }
            }
        }
    }
}
