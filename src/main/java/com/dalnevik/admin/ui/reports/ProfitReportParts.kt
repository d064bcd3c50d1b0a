/*
 * Building blocks for the profit report: colours, a heading, a notice box, a drawn search icon,
 * and cards that lay out one month or one sold vehicle straight from the report JSON.
 * ProfitMonthCard and ProfitVehicleCard wrap their rows in ProfitCard and print money through
 * ProfitAmount, so card styling and amount display each live in one place. Amounts are the
 * server's strings shown as given; nothing here parses, sums or rounds them.
 */
package com.dalnevik.admin.ui.reports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Red, Muted and Ink are internal so the report page and its singleton lambdas can use them; the
 * remaining three are private to these parts.
 */
internal val ProfitRed = Color(0xFFED2426)
internal val ProfitMuted = Color(0xFF697386)
internal val ProfitInk = Color(0xFF101115)
private val ProfitBorder = Color(0xFFE6E8ED)
private val ProfitSoftRed = Color(0xFFFFEBED)
private val ProfitSoftBackground = Color(0xFFF7F8FA)

@Composable
internal fun ProfitHeading(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, color = ProfitInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = ProfitMuted, fontSize = 11.sp)
    }
}

@Composable
internal fun ProfitNotice(text: String, isError: Boolean) {
    // isError switches both the surface and the text to the red pair, otherwise the neutral
    // background and muted text are used.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = if (isError) ProfitSoftRed else ProfitSoftBackground) {
        Text(text, color = if (isError) ProfitRed else ProfitMuted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(12.dp))
    }
}

@Composable
internal fun ProfitSearchIcon() {
    Canvas(Modifier.size(18.dp)) {
        // The stroke is converted to pixels once and reused for both the ring and the handle.
        val stroke = 1.8.dp.toPx()
        // A ring in the upper left and a handle running to the lower right corner.
        drawCircle(ProfitMuted, radius = size.width * 0.3f, center = Offset(size.width * 0.42f, size.height * 0.42f), style = Stroke(stroke))
        // The ring's edge on the diagonal is at about 0.42 + 0.3/√2 ≈ 0.63 of the box, so the
        // handle starting at 0.64 begins just outside the ring.
        drawLine(ProfitMuted, Offset(size.width * 0.64f, size.height * 0.64f), Offset(size.width * 0.9f, size.height * 0.9f), stroke, StrokeCap.Round)
    }
}

/**
 * One month of the report: vehicles sold, revenue, investment and profit.
 */
@Composable
internal fun ProfitMonthCard(month: JSONObject) {
    ProfitCard {
        // optString gives an empty string and optInt gives 0 when a key is absent, so a partial
        // month object still renders instead of throwing.
        Text(month.optString("label"), color = ProfitInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${month.optInt("sold_count")} vehicles sold", color = ProfitMuted, fontSize = 12.sp)
        ProfitAmount("Revenue", month.optString("revenue"))
        ProfitAmount("Investment", month.optString("investment"))
        ProfitAmount("Profit", month.optString("profit"))
    }
}

/**
 * One sold vehicle: name, stock id and sale date, then its selling price, investment and profit.
 */
@Composable
internal fun ProfitVehicleCard(vehicle: JSONObject) {
    ProfitCard {
        Text(vehicle.optString("name"), color = ProfitInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Stock id and sale date share one muted line; a missing value leaves an empty slot around
        // the separator.
        Text("${vehicle.optString("stock_id")} · Sold ${vehicle.optString("sold_date")}", color = ProfitMuted, fontSize = 12.sp)
        ProfitAmount("Selling price", vehicle.optString("selling_price"))
        ProfitAmount("Investment", vehicle.optString("investment"))
        ProfitAmount("Profit", vehicle.optString("profit"))
    }
}

@Composable
internal fun ProfitCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, ProfitBorder)
    ) {
        // The caller's content is placed inside a padded column with 4dp gaps, so callers emit
        // only their rows.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

@Composable
internal fun ProfitAmount(label: String, amount: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = ProfitMuted, fontSize = 12.sp)
        // A fixed currency symbol is prefixed to the server's text. An empty amount therefore
        // shows the symbol alone.
        Text("\u20b9$amount", color = ProfitInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
