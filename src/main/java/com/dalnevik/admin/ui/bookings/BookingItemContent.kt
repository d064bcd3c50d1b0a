/*
 * Builds the per-index item lambda for a lazy booking list, rendering each entry as a booking card
 * that selects it when clicked.
 */
package com.dalnevik.admin.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun BookingItemContent(
    items: List<Any?>,
    selectedId: MutableState<Long>,
    detailRoot: MutableState<JSONObject?>,
    feedback: MutableState<String>,
    detailError: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val booking = items[index] as JSONObject
    // Selecting a booking clears the previously loaded detail and messages.
    BookingCard(booking) {
        // optLong yields 0 when id is missing or not numeric, so such a booking selects id 0.
        selectedId.value = booking.optLong("id")
        detailRoot.value = null
        feedback.value = ""
        detailError.value = ""
    }
}
