/*
 * Draws the admin home screen purely from the state and callbacks its caller passes in; apart from
 * scroll position it keeps no state of its own. DalneVikDashboardScreen lays out a header with
 * greeting, date, notification bell and sign-out button, then a refresh row, the loading and error
 * indicators and, once a summary exists, DashboardFigures. DashboardFigures turns the summary's
 * stats into a two-column grid of StatTile cards and lists recent requests and cars as cards.
 * Loads start through onRefresh, and their results reach the screen only as new summary, isLoading
 * and error arguments.
 */
package com.dalnevik.admin.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.DashboardCar
import com.dalnevik.admin.core.network.DashboardRequest
import com.dalnevik.admin.core.network.DashboardSummary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Palette private to this file; BrandRed is shared from DashboardColors so the singleton lambdas
 * can use it as well.
 */
private val DashboardInk = Color(0xFF101115)
private val DashboardMuted = Color(0xFF697386)
private val DashboardBorder = Color(0xFFE6E8ED)
private val DashboardBackground = Color(0xFFF7F8FA)

/**
 * The signed-in home screen: the server's date, the summary figures, the latest requests and cars.
 * It asks for a load when it opens and on REFRESH; the bell opens the notification centre and the
 * power button signs out.
 */
@Composable
fun DalneVikDashboardScreen(
    summary: DashboardSummary?,
    isLoading: Boolean,
    error: String?,
    staffName: String,
    unreadNotifications: Int,
    logoutBusy: Boolean,
    onRefresh: () -> Unit,
    onOpenNotifications: () -> Unit,
    onLogout: () -> Unit,
) {
    // Keyed on Unit, so this fires once when the screen enters composition and not on later
    // recompositions, even if a new onRefresh lambda is passed in.
    LaunchedEffect(Unit) { onRefresh() }

    // Modifier order matters: the background fills the viewport, and padding placed after
    // verticalScroll sits inside the scrolling content, so it scrolls away with the cards.
    Column(
        Modifier
            .fillMaxSize()
            .background(DashboardBackground)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The weighted column takes all leftover width, which pushes the bell and sign-out button
        // to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("DASHBOARD", color = BrandRed, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text(
                    if (staffName.isBlank()) "Welcome back" else "Welcome, $staffName",
                    color = DashboardInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The date line appears only when a summary exists and its date is non-blank;
                // displayDate falls back to the raw string if it cannot be parsed.
                summary?.date?.takeIf { it.isNotBlank() }?.let { Text(displayDate(it), color = DashboardMuted, fontSize = 12.sp) }
            }
            NotificationBell(unreadNotifications, onOpenNotifications)
            // While logoutBusy is true the button is disabled and turns grey, so onLogout cannot
            // fire again until the caller clears the flag.
            IconButton(
                onClick = onLogout,
                enabled = !logoutBusy,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(44.dp)
                    .background(if (logoutBusy) DashboardMuted else BrandRed, CircleShape)
                    .semantics { contentDescription = "Sign out" },
                content = ComposableSingletonsDashboardScreen.signOutIcon,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Showroom overview", Modifier.weight(1f), color = DashboardInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Disabled during a load, so taps cannot queue extra onRefresh calls; the initial
            // LaunchedEffect call is not subject to this check.
            TextButton(onClick = onRefresh, enabled = !isLoading, content = ComposableSingletonsDashboardScreen.refreshText)
        }
        // The bar and the error text are independent, so both can show together, and an error from
        // a later load appears above figures left over from an earlier one.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BrandRed)
        if (!error.isNullOrBlank()) Text(error, color = BrandRed, fontSize = 13.sp)

        // The large spinner appears only on a first load with nothing to show; a reload with data
        // already present shows just the thin bar above the old figures.
        if (summary == null && isLoading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandRed)
            }
        }
        if (summary != null) DashboardFigures(summary)
    }
}

/**
 * Emits its items straight into the caller's Column rather than its own container, so every grid
 * row, heading and card picks up the outer 14dp spacing.
 */
@Composable
private fun DashboardFigures(summary: DashboardSummary) {
    val stats = summary.stats
    // Six fixed rows of two label and value pairs; because each StatTile is weighted 1f, the two
    // tiles in a row split the width evenly after the 10dp gap.
    listOf(
        listOf("Available cars" to stats.availableCars, "Reserved cars" to stats.reservedCars),
        listOf("Sold this month" to stats.soldThisMonth, "Added this month" to stats.carsAddedThisMonth),
        listOf("Test drives today" to stats.testDrivesToday, "New test drives" to stats.newTestDrives),
        listOf("New bookings" to stats.newBookings, "New sell car" to stats.newSellCar),
        listOf("New contact" to stats.newContact, "New enquiries" to stats.newEnquiries),
        listOf("Enquiries today" to stats.enquiriesToday, "Unread notifications" to stats.unreadNotifications),
    ).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { (label, value) -> StatTile(label, value) }
        }
    }

    Text("Recent requests", color = DashboardInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // The empty message stands in for the list, and forEach on an empty list then draws nothing,
    // so the two lines never both produce output.
    if (summary.recentRequests.isEmpty()) Text("No recent requests.", color = DashboardMuted, fontSize = 13.sp)
    summary.recentRequests.forEach { RecentRequestRow(it) }

    Text("Recent cars", color = DashboardInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    if (summary.recentCars.isEmpty()) Text("No recent cars.", color = DashboardMuted, fontSize = 13.sp)
    summary.recentCars.forEach { RecentCarRow(it) }
}

// A count the server left out shows as a dash, not as zero.
@Composable
private fun RowScope.StatTile(label: String, value: Int?) {
    // The weight comes from the RowScope receiver, which is why StatTile can only be called inside
    // a Row.
    Surface(
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, DashboardBorder),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(value?.toString() ?: "—", color = DashboardInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(label, color = DashboardMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun RecentRequestRow(request: DashboardRequest) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, DashboardBorder)) {
        Column(Modifier.padding(12.dp)) {
            Text(request.customer, color = DashboardInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Underscores become spaces before upper-casing, so a type of "test_drive" is shown as
            // "TEST DRIVE"; status is treated the same way on the next line.
            Text("${request.type.replace('_', ' ').uppercase()} · ${request.summary}", color = DashboardInk, fontSize = 12.sp)
            // take(10) keeps the first ten characters, which is the date part of an ISO timestamp
            // of the form YYYY-MM-DDThh:mm:ss; a shorter string is shown whole.
            Text(
                "${request.status.replace('_', ' ').uppercase()} · ${request.createdAt.take(10)}",
                color = DashboardMuted,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun RecentCarRow(car: DashboardCar) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, DashboardBorder)) {
        Column(Modifier.padding(12.dp)) {
            Text(car.name, color = DashboardInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A blank stockId and a null year are both dropped before joining, so "A12" with 2019
            // gives "A12 · 2019", either one alone shows without a separator, and neither gives an
            // empty line.
            Text(listOfNotNull(car.stockId.ifBlank { null }, car.year?.toString()).joinToString(" · "), color = DashboardInk, fontSize = 12.sp)
            Text(car.status.replace('_', ' ').uppercase(), color = DashboardMuted, fontSize = 11.sp)
        }
    }
}

// The bell carries the unread count as a red badge when there is anything unread.
@Composable
private fun NotificationBell(unread: Int, onClick: () -> Unit) {
    // TopEnd alignment places the badge over the bell's top-right corner rather than beside it.
    Box(contentAlignment = Alignment.TopEnd) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(44.dp).semantics { contentDescription = "Notifications" },
            shape = CircleShape,
            color = Color.White,
            border = BorderStroke(1.dp, DashboardBorder),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A bell in fractions of the 20dp canvas: a top half-arc spanning x 0.2 to 0.8,
                // sides from the arc's mid-height at y 0.4 down to 0.72, a rim at y 0.75, and a
                // clapper dot at y 0.9.
                Canvas(Modifier.size(20.dp)) {
                    val stroke = 2.dp.toPx()
                    // Start angle 180 is the left side and a sweep of 180 runs clockwise through
                    // the top, so only the dome is drawn; its bounds run from y 0.1 to 0.7, which
                    // puts the arc's ends at y 0.4.
                    drawArc(DashboardInk, 180f, 180f, false, Offset(size.width * 0.2f, size.height * 0.1f),
                        Size(size.width * 0.6f, size.height * 0.6f), style = Stroke(stroke))
                    drawLine(DashboardInk, Offset(size.width * 0.2f, size.height * 0.4f), Offset(size.width * 0.2f, size.height * 0.72f), stroke)
                    drawLine(DashboardInk, Offset(size.width * 0.8f, size.height * 0.4f), Offset(size.width * 0.8f, size.height * 0.72f), stroke)
                    drawLine(DashboardInk, Offset(size.width * 0.08f, size.height * 0.75f), Offset(size.width * 0.92f, size.height * 0.75f), stroke, cap = StrokeCap.Round)
                    drawCircle(DashboardInk, size.width * 0.09f, Offset(size.width / 2f, size.height * 0.9f))
                }
            }
        }
        // Zero or negative counts draw no badge at all, and the count is shown exactly as given.
        if (unread > 0) {
            Box(Modifier.size(20.dp).background(BrandRed, CircleShape), contentAlignment = Alignment.Center) {
                Text(unread.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Expects an ISO yyyy-MM-dd date and renders the full weekday, the day without padding, the full
 * month name and the year, always in English whatever the device locale; any parse failure returns
 * the input unchanged.
 */
private fun displayDate(date: String): String =
    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)) }.getOrDefault(date)
