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

// Shared composable content used by the test drive screen.
object ComposableSingletonsTestDrivesScreen {
    /**
     * Each val in this object is built once, so every use passes the same lambda instance. Entries
     * typed with LazyItemScope receivers can only be invoked as lazy list item content, and
     * RowScope ones only in row-scoped slots.
     */
    val headerItem: @Composable LazyItemScope.() -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Test Drive Requests", color = ShreeInk, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    Text("Manage appointments and customer follow-ups", color = ShreeMuted, fontSize = 12.sp)
                } }
    val searchIcon: @Composable () -> Unit = { DriveSearchGlyph() }
    val newBadge: @Composable () -> Unit = { Text("NEW", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = ShreeRed, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
    /**
     * The 5dp spacer keeps the back glyph from touching the label.
     */
    val backButtonRow: @Composable RowScope.() -> Unit = { DriveBackGlyph(); Spacer(Modifier.width(5.dp)); Text("Back", color = Color.White, fontSize = 12.sp) }
    val refreshText: @Composable RowScope.() -> Unit = { Text("Refresh", color = Color.White, fontSize = 12.sp) }
    val noEnquiriesMessage: @Composable LazyItemScope.() -> Unit = { DriveEmpty("No test drive enquiries match your filters.") }
    /**
     * The full width with 24dp padding centers the spinner within the list instead of leaving it
     * at the start edge.
     */
    val loadingBox: @Composable LazyItemScope.() -> Unit = { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ShreeRed) } }
    val clearText: @Composable RowScope.() -> Unit = { Text("Clear", color = ShreeRed, fontSize = 12.sp) }
    val emailText: @Composable RowScope.() -> Unit = { Text("Email", color = ShreeInk) }
    val callText: @Composable RowScope.() -> Unit = { Text("Call", color = ShreeInk) }
    val whatsAppText: @Composable RowScope.() -> Unit = { Text("WhatsApp", color = Color(0xFF168345)) }
    val unassignedText: @Composable () -> Unit = { Text("Unassigned") }
    val internalNotesLabel: @Composable () -> Unit = { Text("Internal notes") }
    /**
     * The three CANCEL labels are separate vals, so editing one dialog's button leaves the others
     * unchanged.
     */
    val manageCancelText: @Composable RowScope.() -> Unit = { Text("CANCEL") }
    val applyText: @Composable RowScope.() -> Unit = { Text("APPLY", color = ShreeRed) }
    val statusChangeText: @Composable () -> Unit = { Text("This will update the enquiry status in Django.") }
    val statusCancelText: @Composable RowScope.() -> Unit = { Text("CANCEL") }
    val confirmText: @Composable RowScope.() -> Unit = { Text("CONFIRM", color = ShreeRed) }
    val deleteCancelText: @Composable RowScope.() -> Unit = { Text("CANCEL") }
    val deleteText: @Composable RowScope.() -> Unit = { Text("DELETE", color = ShreeRed) }
    /**
     * Unlike DELETE, this one is used as a row-scoped label for starting a deletion, separate from
     * the dialog's own confirm button.
     */
    val deleteEnquiryText: @Composable RowScope.() -> Unit = { Text("DELETE ENQUIRY", color = ShreeRed) }
    val deleteDialogTitle: @Composable () -> Unit = { Text("Delete Test Drive Enquiry?", fontWeight = FontWeight.Bold) }
    val deleteDialogText: @Composable () -> Unit = { Text("This permanently deletes the enquiry. This cannot be undone.") }
}
