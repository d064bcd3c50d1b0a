/*
 * Holds the fixed pieces of the profit reports screen as lambdas, each stored once in this object:
 * titles, headings, notices, a loading bar, button labels and search-field slots. Each value is
 * created a single time, and the same instance is handed out on every use, so callers pass them as
 * content without building new lambdas. A lambda's receiver type decides where it can be called:
 * LazyItemScope ones as lazy list items, RowScope ones inside row content, and those with no
 * receiver in plain composable slots.
 */
package com.dalnevik.admin.ui.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDalneVikProfitReportsScreen {
    /**
     * A small muted footer stating that the report cannot be downloaded or exported.
     */
    internal val readOnlyFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Read-only report · Northwind Motors Django data · No download or export available",
            color = ProfitMuted,
            fontSize = 10.sp
        )
    }

    /**
     * No progress value is given, so the bar runs indeterminately across the full item width.
     */
    internal val loadingBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = ProfitRed
        )
    }

    internal val refreshText: @Composable RowScope.() -> Unit = {
        Text(
            "Refresh",
            color = Color.White,
            fontSize = 12.sp
        )
    }

    internal val vehicleBreakdownHeading: @Composable LazyItemScope.() -> Unit = {
        ProfitHeading("Sold vehicle breakdown", "Latest sold vehicles matching your filters")
    }

    internal val searchIcon: @Composable () -> Unit = {
        ProfitSearchIcon()
    }

    internal val financialOverviewHeading: @Composable LazyItemScope.() -> Unit = {
        ProfitHeading("Financial overview", "All amounts calculated by the Northwind Motors backend")
    }

    /**
     * Makes the same notice call as noSoldVehiclesNotice below, with only the message text
     * differing.
     */
    internal val noReportDataNotice: @Composable LazyItemScope.() -> Unit = {
        ProfitNotice("No report data is available.", false)
    }

    /**
     * No color is set, so the placeholder takes its color from the surrounding text style.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Stock ID, brand, model or registration",
            fontSize = 12.sp
        )
    }

    internal val clearCustomDatesText: @Composable RowScope.() -> Unit = {
        Text(
            "CLEAR CUSTOM DATES",
            color = ProfitRed,
            fontSize = 11.sp
        )
    }

    internal val backText: @Composable RowScope.() -> Unit = {
        Text(
            "‹ Back",
            color = Color.White,
            fontSize = 12.sp
        )
    }

    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        Column {
            Text(
                "Profit Reports",
                color = ProfitInk,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold
            )
            // Puts a 4 dp gap between the 23 sp bold title and its smaller subtitle.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Sold vehicle revenue, investment and profitability.",
                color = ProfitMuted,
                fontSize = 12.sp
            )
        }
    }

    internal val noSoldVehiclesNotice: @Composable LazyItemScope.() -> Unit = {
        ProfitNotice("No sold vehicles found for this period.", false)
    }
}
