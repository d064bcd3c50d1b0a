/*
 * Shows a profit report for a chosen year, an optional month or a typed from/to range, plus a
 * vehicle search and server-side paging. Every filter lives in remembered state. Any change
 * re-keys a LaunchedEffect that fetches the report JSON through ProfitReportsApi, and the result
 * feeds a single LazyColumn. Months and vehicles are re-sorted on the client with LatestMonthFirst
 * and LatestSaleFirst before display. Most fixed rows come from
 * ComposableSingletonsDalneVikProfitReportsScreen. JSON is read with opt* calls, so absent keys
 * show as empty text or 0.
 */
package com.dalnevik.admin.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.ProfitReportsApi
import com.dalnevik.admin.core.network.ProfitReportsApiResult
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The names are in calendar order, so a chip's index + 1 is the month number sent as the filter.
 */
private val ProfitMonthNames = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Read-only profit report of sold vehicles for a year (optionally one month) or custom from/to
 * dates, with a search over the vehicles. Nothing loads unless canView; the server decides the rest.
 */
@Composable
fun ProfitReportsPage(accessToken: String, canView: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val holder = ComposableSingletonsDalneVikProfitReportsScreen
    // Read once and remembered, so the year chips stay the same while the screen remains in
    // composition.
    val thisYear = remember { LocalDate.now().year }
    var year by remember { mutableIntStateOf(thisYear) }
    // null means all months of the selected year.
    var month by remember { mutableStateOf<Int?>(null) }
    // The from and to dates are sent as typed after trimming, with no parsing here. An empty
    // string means no custom date on that side.
    var fromDate by remember { mutableStateOf("") }
    var toDate by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    // Bumped only by Refresh; as an effect key it forces a reload with unchanged filters.
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var report by remember { mutableStateOf<JSONObject?>(null) }

    // A change to any key cancels a running request and starts a new one. This is why every filter
    // handler also resets page to 1: a new filter is then not fetched at an old page number.
    LaunchedEffect(accessToken, canView, year, month, fromDate, toDate, search, page, reload) {
        // Without permission no request is made, and loading stays false.
        if (!canView) return@LaunchedEffect
        loading = true
        // report is not cleared here, so the previous report stays on screen under the loading bar
        // until the new result arrives.
        error = null
        when (val result = ProfitReportsApi.list(context, accessToken, search, year, month, fromDate, toDate, page)) {
            is ProfitReportsApiResult.Success -> report = result.body
            is ProfitReportsApiResult.Error -> { report = null; error = result.message }
        }
        // This runs after either result. The request suspends until then, so the loading flag
        // covers the whole round trip.
        loading = false
    }

    // Latest years first; months latest first; vehicles latest sale first.
    val years = (0..4).map { thisYear - it }.map { it to it.toString() }.sortedWith(LatestYearFirst())
    // The sort key is year*100 + month. In one year, month 11 gives Y*100+11 and sorts before
    // month 3 at Y*100+3. For months 1–12, any later year outranks every month of an earlier one.
    val months = report?.optJSONArray("months").objects()
        .map { it.optInt("year") * 100 + it.optInt("month") to it }.sortedWith(LatestMonthFirst()).map { it.second }
    // Only the digits of sold_date are kept, so a year-month-day text becomes one number that
    // grows with the date. An empty, non-numeric or too-long value gives null, counts as 0, and
    // sorts last.
    val vehicles = report?.optJSONArray("vehicles").objects()
        .map { it.optString("sold_date").filter(Char::isDigit).toIntOrNull() to it }.sortedWith(LatestSaleFirst()).map { it.second }
    val overview = report?.optJSONObject("overview")
    val pagination = report?.optJSONObject("pagination")
    // Item keys are built from year and month or from the vehicle id. They are paired with the
    // sorted lists, so the keys follow the displayed order.
    val monthKeys = MonthKey({ "month-" + (it as JSONObject).optInt("year") + "-" + it.optInt("month") }, months)
    val vehicleKeys = VehicleKey({ "vehicle-" + (it as JSONObject).optLong("id") }, vehicles)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header and the back/refresh row are shown whatever the permission.
        item(content = holder.headerItem)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = ProfitInk),
                    content = holder.backText)
                // Refresh is disabled without permission, and also during a load so a second
                // request is not queued on top.
                Button(onClick = { reload++ }, enabled = canView && !loading,
                    colors = ButtonDefaults.buttonColors(containerColor = ProfitRed), content = holder.refreshText)
            }
        }
        // Returning here skips the filters, the results and even the read-only footer. A user
        // without permission sees only the header, the buttons and this notice.
        if (!canView) {
            item { ProfitNotice("You do not have permission to view Profit Reports.", true) }
            return@LazyColumn
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a year keeps the selected month and custom dates and only resets the
                    // page.
                    years.forEach { (value, label) ->
                        FilterChip(selected = year == value, onClick = { year = value; page = 1 }, label = { Text(label) })
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // All months is selected exactly when month is null.
                    FilterChip(selected = month == null, onClick = { month = null; page = 1 }, label = { Text("All months") })
                    ProfitMonthNames.forEachIndexed { index, name ->
                        FilterChip(selected = month == index + 1, onClick = { month = index + 1; page = 1 }, label = { Text(name) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each keystroke is trimmed and restarts the load, so partial dates are sent
                    // while the user types.
                    OutlinedTextField(fromDate, { fromDate = it.trim(); page = 1 }, Modifier.weight(1f), singleLine = true,
                        label = { Text("From date", fontSize = 12.sp) }, placeholder = { Text("YYYY-MM-DD", fontSize = 12.sp) })
                    OutlinedTextField(toDate, { toDate = it.trim(); page = 1 }, Modifier.weight(1f), singleLine = true,
                        label = { Text("To date", fontSize = 12.sp) }, placeholder = { Text("YYYY-MM-DD", fontSize = 12.sp) })
                }
                // The clear button appears as soon as either date field holds text.
                if (fromDate.isNotEmpty() || toDate.isNotEmpty()) {
                    TextButton(onClick = { fromDate = ""; toDate = ""; page = 1 }, content = holder.clearCustomDatesText)
                }
                // Unlike the dates, the search text is sent untrimmed.
                OutlinedTextField(search, { search = it; page = 1 }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = holder.searchPlaceholder, leadingIcon = holder.searchIcon)
            }
        }
        // While loading, a bar sits above whatever report is still shown.
        if (loading) item(content = holder.loadingBar)
        // An error is listed above the report area; after a failure report is null, so the no-data
        // notice appears beneath it.
        error?.let { message -> item { ProfitNotice(message, true) } }
        // The no-data notice waits until loading ends. A first load therefore shows only the bar,
        // not a premature empty message.
        if (overview == null) {
            if (!loading) item(content = holder.noReportDataNotice)
        } else {
            item(content = holder.financialOverviewHeading)
            // The period label comes from a separate period object, and an empty string is used
            // when it is absent.
            item { ProfitOverview(report?.optJSONObject("period")?.optString("label").orEmpty(), overview) }
            // The card rows are driven by the sorted lists through the keys and content types
            // built above.
            items(months.size, key = { monthKeys(it)!! }, contentType = MonthContentType(MonthDefaultKey(), months),
                itemContent = MonthItemContent(months))
            item(content = holder.vehicleBreakdownHeading)
            if (vehicles.isEmpty()) {
                item(content = holder.noSoldVehiclesNotice)
            } else {
                items(vehicles.size, key = { vehicleKeys(it)!! }, contentType = VehicleContentType(VehicleDefaultKey(), vehicles),
                    itemContent = VehicleItemContent(vehicles))
            }
            // The paging row appears only when the server reports another page in at least one
            // direction.
            if (pagination != null && (pagination.optBoolean("has_previous") || pagination.optBoolean("has_next"))) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each button is enabled only when the server reports a page on that side
                        // and no load is running, so page does not step past the ends.
                        OutlinedButton(onClick = { page-- }, enabled = !loading && pagination.optBoolean("has_previous")) { Text("PREVIOUS") }
                        // When page or pages is missing from the response, 1 is shown for it.
                        Text("Page ${pagination.optInt("page", 1)} of ${pagination.optInt("pages", 1)}",
                            Modifier.weight(1f), color = ProfitMuted, fontSize = 12.sp)
                        OutlinedButton(onClick = { page++ }, enabled = !loading && pagination.optBoolean("has_next")) { Text("NEXT") }
                    }
                }
            }
        }
        // Shown last whenever the user has permission, whether or not data loaded.
        item(content = holder.readOnlyFooter)
    }
}

/**
 * The period's totals: vehicles sold, revenue, investment, additional costs, profit and margin.
 */
@Composable
private fun ProfitOverview(period: String, overview: JSONObject) {
    // The margin is appended with a percent sign as sent; other money rows go through ProfitAmount
    // with its currency prefix.
    ProfitCard {
        Text("Report for $period", color = ProfitInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${overview.optInt("sold_count")} vehicles sold", color = ProfitMuted, fontSize = 12.sp)
        ProfitAmount("Revenue", overview.optString("revenue"))
        ProfitAmount("Investment", overview.optString("investment"))
        ProfitAmount("Additional costs", overview.optString("additional_cost"))
        ProfitAmount("Profit", overview.optString("profit"))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Margin", color = ProfitMuted, fontSize = 12.sp)
            Text("${overview.optString("margin")}%", color = ProfitInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A null array gives an empty list, and mapNotNull drops any entry that is not a JSON object.
 * Callers can therefore sort and index without null checks.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
