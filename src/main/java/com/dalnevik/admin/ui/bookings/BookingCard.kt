package com.dalnevik.admin.ui.bookings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private val BookingInk = Color(0xFF101115)
private val BookingMuted = Color(0xFF697386)
private val BookingBorder = Color(0xFFE6E8ED)

/**
 * One booking in the list: the customer, the booked car with its stock id, the phone and the
 * status with the booking date. Tapping the card calls onClick.
 */
@Composable
internal fun BookingCard(booking: JSONObject, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, BookingBorder)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(booking.optString("customer_name"), color = BookingInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("${booking.optString("car_name")} · ${booking.optString("stock_id")}", color = BookingInk, fontSize = 13.sp)
            Text(booking.optString("phone"), color = BookingMuted, fontSize = 12.sp)
            Text(
                "${booking.optString("status").replace('_', ' ').uppercase()} · ${booking.optString("created_at").take(10)}",
                color = BookingMuted,
                fontSize = 11.sp
            )
        }
    }
}
