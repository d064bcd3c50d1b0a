/*
 * Keeps the sell-car enquiry screen's fixed pieces of composable content as values on one object,
 * so each lambda is built once when the object is first used and the same instance can be handed
 * to any slot that needs it. None of them take arguments or capture outside values. The receiver
 * type shows where each one fits: LazyItemScope blocks go into lazy list items, RowScope blocks go
 * into row-shaped content such as buttons, and plain blocks fill label or icon slots.
 */
package com.dalnevik.admin.ui.enquiries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsSellCarScreen {

    /**
     * Needs a LazyItemScope receiver, so it can only be emitted from inside a lazy list item. The
     * 23sp bold title sits 4dp above the 12sp subtitle.
     */
    internal val sellRequestsHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "Sell Car Requests",
                color = Ink,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Review vehicles offered by customers",
                color = Muted,
                fontSize = 12.sp
            )
        }
    }

    /**
     * The Box fills the row width with 24dp inset, so the centred spinner lands in the middle of
     * the list rather than at its start.
     */
    internal val loadingIndicatorLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Red)
        }
    }

    internal val noMatchesEmptyLambda: @Composable LazyItemScope.() -> Unit = {
        SellEmpty("No Sell Car enquiries match your filters.")
    }

    /**
     * No color or size is set on these labels, so they take the content color and text style the
     * enclosing component provides.
     */
    internal val retryButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text("RETRY")
    }

    internal val callButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text("CALL")
    }

    internal val whatsappButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text("WHATSAPP")
    }

    internal val unassignedLabelLambda: @Composable () -> Unit = {
        Text("Unassigned")
    }

    internal val internalNotesLabelLambda: @Composable () -> Unit = {
        Text("Internal Notes")
    }

    internal val cancelButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    internal val offerAmountLabelLambda: @Composable () -> Unit = {
        Text("Offer amount (\u20b9)")
    }

    /**
     * RowScope places the glyph, a fixed 5dp gap and the white 12sp text left to right.
     */
    internal val backButtonContentLambda: @Composable RowScope.() -> Unit = {
        SellBackGlyph()
        Spacer(Modifier.width(5.dp))
        Text("Back", color = Color.White, fontSize = 12.sp)
    }

    internal val refreshButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text("Refresh", color = Color.White, fontSize = 12.sp)
    }

    internal val searchGlyphLambda: @Composable () -> Unit = {
        SellSearchGlyph()
    }

    /**
     * Padding is applied to the Text itself, so the badge's size is the text plus 10dp on each
     * side and 6dp above and below.
     */
    internal val newBadgeLambda: @Composable () -> Unit = {
        Text(
            "NEW",
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Red,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
