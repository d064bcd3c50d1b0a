/*
 * Shows a modal dialog that lists notification entries from a JSON payload, with close, refresh
 * and per-entry open actions. The caller owns all state: it passes the payload, the loading,
 * updating and error flags, and the callbacks. The dialog reads only "results" and "unread" from
 * the payload and hands the chosen entry object back through onOpen. While isUpdating is true
 * every button is disabled and outside taps do not dismiss, so a pending update cannot be
 * interrupted from here.
 */
package com.dalnevik.admin.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
@Suppress("ktlint:standard:function-naming")
fun DalneVikNotificationsDialog(
    payload: JSONObject?,
    isLoading: Boolean,
    isUpdating: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (JSONObject) -> Unit,
) {
    val red = Color(0xFFED2426)
    val results = payload?.optJSONArray("results")
    // Falls back to 0 both when the payload is null and when the key is missing, so the title then
    // reads "0 unread notifications".
    val unread = payload?.optInt("unread", 0) ?: 0

    // Refresh is also disabled while loading, so a second load cannot start until the first one
    // finishes. Close stays enabled while loading.
    AlertDialog(
        onDismissRequest = { if (!isUpdating) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !isUpdating) {
                Text("CLOSE", color = red)
            }
        },
        dismissButton = {
            TextButton(onClick = onRefresh, enabled = !isLoading && !isUpdating) {
                Text("REFRESH", color = red)
            }
        },
        title = {
            Column {
                Text(
                    "Notifications",
                    color = Color(0xFF101115),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "$unread unread notifications",
                    color = Color(0xFF697386),
                    fontSize = 12.sp,
                )
            }
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                if (isLoading) {
                    // The bar sits above the list rather than replacing it, so entries from the
                    // current payload stay visible while a refresh is loading.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = red,
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // An empty or blank error string is not shown. The empty-state check below tests
                // for null only, so such a string still hides the "caught up" text.
                if (!error.isNullOrBlank()) {
                    Text(error, color = red, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                }

                // For example, a payload of {"unread":3} with no "results" key shows this text
                // under the title "3 unread notifications", because the count and the list are
                // read separately.
                if (!isLoading && error == null && (results == null || results.length() == 0)) {
                    Text(
                        "You're all caught up! No unread notifications.",
                        color = Color(0xFF697386),
                        fontSize = 13.sp,
                    )
                }

                if (results != null) {
                    for (i in 0 until results.length()) {
                        // Entries that are not JSON objects, such as a string at some index, are
                        // skipped without a card. An array holding only such entries shows neither
                        // cards nor the empty-state text.
                        val item = results.optJSONObject(i) ?: continue
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFF5F6F8),
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                // optString lets missing title or message keys render as text
                                // instead of throwing.
                                Text(
                                    item.optString("title"),
                                    color = Color(0xFF101115),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    item.optString("message"),
                                    color = Color(0xFF697386),
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp,
                                )
                                Spacer(Modifier.height(8.dp))
                                // Passes the very JSONObject taken from the payload, so the caller
                                // receives the whole entry, not only its title or message.
                                TextButton(
                                    onClick = { onOpen(item) },
                                    enabled = !isUpdating,
                                ) {
                                    Text(
                                        "OPEN ENQUIRY",
                                        color = red,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                        // The gap follows every card, including the last, and scrolls with the
                        // list inside the 440dp height cap.
                        Spacer(Modifier.height(9.dp))
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}
