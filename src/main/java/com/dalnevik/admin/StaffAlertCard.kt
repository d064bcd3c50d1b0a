package com.dalnevik.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** The pending test-drive assignment with DISMISS, shown above the signed-in screens. */
@Composable
internal fun StaffAlertCard(alert: JSONObject, busy: Boolean, error: String?, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFFFEBED),
        border = BorderStroke(1.dp, Color(0xFFED2426)),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(alert.optString("title"), color = Color(0xFF101115), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(alert.optString("message"), color = Color(0xFF697386), fontSize = 12.sp)
                if (!error.isNullOrBlank()) Text(error, color = Color(0xFFED2426), fontSize = 11.sp)
            }
            TextButton(onClick = onDismiss, enabled = !busy, content = ComposableSingletonsMainActivity.dismiss)
        }
    }
}
