package com.dalnevik.admin.ui.enquiries

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.SellCarApi
import com.dalnevik.admin.core.network.SellCarResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private val SellStatuses = listOf("new", "contacted", "inspection_scheduled", "offer_made", "purchased", "rejected")
private val SellBorder = Color(0xFFE6E8ED)

/**
 * The sell car requests: a searchable, status-filtered, paged list; a selected enquiry shows the
 * vehicle offered, the customer, photos and history, its assignment and notes, and the steps to
 * move it on.
 */
@Composable
fun SellCarScreen(accessToken: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var search by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(1) }
    val reload = remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var pagination by remember { mutableStateOf<JSONObject?>(null) }
    var listError by remember { mutableStateOf("") }
    val selectedId = remember { mutableStateOf(0L) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val staffId = remember { mutableStateOf(0L) }
    val notes = remember { mutableStateOf("") }
    var target by remember { mutableStateOf<String?>(null) }
    var inspectionDate by remember { mutableStateOf("") }
    var inspectionTime by remember { mutableStateOf("") }
    var offer by remember { mutableStateOf("") }

    LaunchedEffect(search, status, page.intValue, reload.intValue) {
        // Typing settles before the list is asked again.
        if (search.isNotBlank()) delay(350)
        loading = true
        listError = ""
        when (val result = SellCarApi.list(context, accessToken, page.intValue, search, status)) {
            is SellCarResult.Success -> {
                items = result.body.optJSONArray("results").enquiryObjects()
                pagination = result.body.optJSONObject("pagination")
            }
            is SellCarResult.Error -> listError = result.message
        }
        loading = false
    }
    LaunchedEffect(selectedId.value, reload.intValue) {
        if (selectedId.value == 0L || detail.value != null) return@LaunchedEffect
        when (val result = SellCarApi.detail(context, accessToken, selectedId.value)) {
            is SellCarResult.Success -> {
                detail.value = result.body
                val enquiry = result.body.optJSONObject("enquiry") ?: JSONObject()
                staffId.value = if (enquiry.isNull("assigned_to")) 0L else enquiry.optLong("assigned_to")
                notes.value = enquiry.optString("admin_notes")
            }
            is SellCarResult.Error -> error.value = result.message
        }
    }

    // The list's rows, keys and content come from one read of the state.
    val rows = items
    val content = ItemsContent(rows, selectedId, detail, message)
    val keyAt = ItemsKeyAt({ (it as JSONObject).optLong("id") }, rows)
    val saveManagement = SaveManagementAction(scope, selectedId, busy, error, context, accessToken, staffId, notes, message, detail, page, reload)

    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = {
                        if (selectedId.value != 0L) {
                            selectedId.value = 0L
                            detail.value = null
                            message.value = ""
                            error.value = ""
                        } else onBack()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Ink),
                    content = ComposableSingletonsSellCarScreen.backButtonContentLambda
                )
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = { detail.value = null; reload.intValue++ },
                    colors = ButtonDefaults.buttonColors(containerColor = Red),
                    content = ComposableSingletonsSellCarScreen.refreshButtonContentLambda
                )
            }
        }
        item(content = ComposableSingletonsSellCarScreen.sellRequestsHeaderLambda)
        if (selectedId.value == 0L) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it; page.intValue = 1 },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Search customer, city or car") },
                        leadingIcon = ComposableSingletonsSellCarScreen.searchGlyphLambda,
                        singleLine = true
                    )
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = status.isEmpty(), onClick = { status = ""; page.intValue = 1 }, label = { Text("All") })
                        SellStatuses.forEach { s ->
                            FilterChip(selected = status == s, onClick = { status = s; page.intValue = 1 }, label = { Text(enquiryStatusLabel(s)) })
                        }
                    }
                }
            }
            if (message.value.isNotEmpty()) item { Text(message.value, color = Color(0xFF12B76A), fontSize = 13.sp) }
            if (listError.isNotEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(listError, color = Red, fontSize = 13.sp)
                        Button(
                            onClick = { reload.intValue++ },
                            colors = ButtonDefaults.buttonColors(containerColor = Red),
                            content = ComposableSingletonsSellCarScreen.retryButtonLabelLambda
                        )
                    }
                }
            } else if (loading) {
                item(content = ComposableSingletonsSellCarScreen.loadingIndicatorLambda)
            } else if (rows.isEmpty()) {
                item(content = ComposableSingletonsSellCarScreen.noMatchesEmptyLambda)
            }
            items(rows.size, key = { keyAt(it)!! }, contentType = ItemsContentTypeAt(ItemsNullKey, rows)) { content.invoke(this, it) }
            pagination?.let { p ->
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { page.intValue-- }, enabled = p.optBoolean("has_previous")) { Text("Previous") }
                        Text(
                            "Page ${p.optInt("page", 1)} of ${p.optInt("pages", 1)} · ${p.optInt("total")} enquiries",
                            Modifier.weight(1f),
                            color = Muted,
                            fontSize = 12.sp
                        )
                        TextButton(onClick = { page.intValue++ }, enabled = p.optBoolean("has_next")) { Text("Next") }
                    }
                }
            }
        } else {
            val root = detail.value
            if (root == null) {
                if (error.value.isNotEmpty()) item { Text(error.value, color = Red, fontSize = 13.sp) }
                else item(content = ComposableSingletonsSellCarScreen.loadingIndicatorLambda)
            } else {
                item {
                    SellCarDetail(
                        enquiry = root.optJSONObject("enquiry") ?: JSONObject(),
                        staff = root.optJSONArray("staff").enquiryObjects(),
                        staffId = staffId.value,
                        onStaff = { staffId.value = it },
                        notes = notes.value,
                        onNotes = { notes.value = it },
                        busy = busy.value,
                        message = message.value,
                        error = error.value,
                        onSave = saveManagement,
                        onCall = { openContact(context, "call", it) },
                        onWhatsApp = { openContact(context, "whatsapp", it) },
                        onPhoto = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                        onProgress = { target = it; inspectionDate = ""; inspectionTime = ""; offer = "" }
                    )
                }
            }
        }
    }

    target?.let { next ->
        AlertDialog(
            onDismissRequest = { target = null },
            title = { Text("Move to ${enquiryStatusLabel(next)}", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (next == "inspection_scheduled") {
                        OutlinedTextField(inspectionDate, { inspectionDate = it }, label = { Text("Inspection date (YYYY-MM-DD)") }, singleLine = true)
                        OutlinedTextField(inspectionTime, { inspectionTime = it }, label = { Text("Inspection time (HH:MM)") }, singleLine = true)
                    } else if (next == "offer_made") {
                        OutlinedTextField(offer, { offer = it }, label = ComposableSingletonsSellCarScreen.offerAmountLabelLambda, singleLine = true)
                    } else {
                        Text("The enquiry's status changes to ${enquiryStatusLabel(next)}.")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    target = null
                    val id = selectedId.value
                    scope.launch {
                        busy.value = true
                        error.value = ""
                        message.value = ""
                        when (val result = SellCarApi.progress(context, accessToken, id, next, inspectionDate.trim(), inspectionTime.trim(), offer.trim())) {
                            is SellCarResult.Success -> {
                                message.value = result.body.optString("detail")
                                detail.value = null
                                reload.intValue++
                            }
                            is SellCarResult.Error -> error.value = result.message
                        }
                        busy.value = false
                    }
                }) { Text("UPDATE STATUS", color = Red) }
            },
            dismissButton = { TextButton(onClick = { target = null }, content = ComposableSingletonsSellCarScreen.cancelButtonLabelLambda) }
        )
    }
}

@Composable
private fun SellCarDetail(
    enquiry: JSONObject,
    staff: List<JSONObject>,
    staffId: Long,
    onStaff: (Long) -> Unit,
    notes: String,
    onNotes: (String) -> Unit,
    busy: Boolean,
    message: String,
    error: String,
    onSave: () -> Unit,
    onCall: (String) -> Unit,
    onWhatsApp: (String) -> Unit,
    onPhoto: (String) -> Unit,
    onProgress: (String) -> Unit
) {
    val status = enquiry.optString("status")
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (message.isNotEmpty()) Text(message, color = Color(0xFF12B76A), fontSize = 13.sp)
        if (error.isNotEmpty()) Text(error, color = Red, fontSize = 13.sp)
        SellSection {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOf(enquiry.optString("brand"), enquiry.optString("model"), enquiry.optString("variant"))
                        .filter { it.isNotBlank() }.joinToString(" "),
                    Modifier.weight(1f),
                    color = Ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                if (status == "new") {
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFFEBED), content = ComposableSingletonsSellCarScreen.newBadgeLambda)
                }
            }
            Text("Status: ${enquiryStatusLabel(status)}", color = Ink, fontSize = 13.sp)
            Text(
                "${enquiry.optString("year")} · ${enquiry.optString("kilometres")} km · ${enquiry.optString("fuel")} · ${enquiry.optString("transmission")}",
                color = Muted,
                fontSize = 13.sp
            )
            if (enquiry.optString("expected_price").isNotBlank()) Text("Expected: ₹${enquiry.optString("expected_price")}", color = Ink, fontSize = 13.sp)
            if (enquiry.optString("inspection_date").isNotBlank()) {
                Text("Inspection: ${enquiry.optString("inspection_date")} ${enquiry.optString("inspection_time")}", color = Ink, fontSize = 13.sp)
            }
            if (enquiry.optString("offer_amount").isNotBlank()) Text("Offer: ₹${enquiry.optString("offer_amount")}", color = Ink, fontSize = 13.sp)
        }
        SellSection {
            Text(enquiry.optString("customer_name"), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(enquiry.optString("phone"), color = Muted, fontSize = 13.sp)
            Text(enquiry.optString("email"), color = Muted, fontSize = 13.sp)
            Text(enquiry.optString("city"), color = Muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { onCall(enquiry.optString("phone")) }, content = ComposableSingletonsSellCarScreen.callButtonLabelLambda)
                OutlinedButton(onClick = { onWhatsApp(enquiry.optString("phone")) }, content = ComposableSingletonsSellCarScreen.whatsappButtonLabelLambda)
            }
        }
        val photos = enquiry.optJSONArray("photos")
        if (photos != null && photos.length() > 0) {
            SellSection {
                Text("Photos", color = Ink, fontWeight = FontWeight.Bold)
                (0 until photos.length()).forEach { i ->
                    // A photo is served as its URL, or as an object holding one.
                    val url = photos.optJSONObject(i)?.optString("url") ?: photos.optString(i)
                    TextButton(onClick = { onPhoto(url) }) { Text("Photo ${i + 1}", color = Red) }
                }
            }
        }
        SellSection {
            Text("Move to", color = Ink, fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SellStatuses.filter { it != status }.forEach { s ->
                    FilterChip(selected = false, enabled = !busy, onClick = { onProgress(s) }, label = { Text(enquiryStatusLabel(s)) })
                }
            }
        }
        SellSection {
            Text("Assignment", color = Ink, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth().selectable(staffId == 0L) { onStaff(0L) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = staffId == 0L, onClick = null)
                Spacer(Modifier.width(8.dp))
                ComposableSingletonsSellCarScreen.unassignedLabelLambda()
            }
            staff.forEach { member ->
                val id = member.optLong("id")
                Row(Modifier.fillMaxWidth().selectable(staffId == id) { onStaff(id) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = staffId == id, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text(member.optString("name"))
                }
            }
            OutlinedTextField(
                value = notes,
                onValueChange = onNotes,
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsSellCarScreen.internalNotesLabelLambda,
                minLines = 3
            )
            Button(onClick = onSave, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = Red)) { Text("SAVE", color = Color.White) }
        }
        SellSection {
            Text("History", color = Ink, fontWeight = FontWeight.Bold)
            EnquiryHistory(enquiry.optJSONArray("history"), Ink, Muted)
        }
    }
}

@Composable
private fun SellSection(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, SellBorder)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
