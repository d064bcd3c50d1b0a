package com.dalnevik.admin.ui.bookings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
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
import com.dalnevik.admin.core.network.BookingApi
import com.dalnevik.admin.core.network.BookingApiResult
import com.dalnevik.admin.ui.enquiries.EnquiryHistory
import com.dalnevik.admin.ui.enquiries.enquiryObjects
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private val BookRed = Color(0xFFED2426)
private val BookInk = Color(0xFF101115)
private val BookMuted = Color(0xFF697386)
private val BookBorder = Color(0xFFE6E8ED)
private val BookGreen = Color(0xFF12B76A)
private val BookingStatuses = listOf("new", "contacted", "advance_received", "completed", "cancelled")
private val PaymentMethods = listOf("cash" to "Cash", "upi" to "UPI", "bank_transfer" to "Bank Transfer", "card" to "Card", "cheque" to "Cheque")

private fun label(status: String): String =
    status.split('_').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }

/**
 * The bookings: a filtered, paged list; a selected booking shows the customer, car, amounts and
 * history, its assignment and notes, the steps its status allows and the payment forms. While a
 * payment form is open navigation is locked through onNavigationLocked.
 */
@Composable
fun BookingsScreen(accessToken: String, onBack: () -> Unit, onNavigationLocked: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<Any?>>(emptyList()) }
    var pagination by remember { mutableStateOf<JSONObject?>(null) }
    var listError by remember { mutableStateOf("") }
    val selectedId = remember { mutableStateOf(0L) }
    val detailRoot = remember { mutableStateOf<JSONObject?>(null) }
    val feedback = remember { mutableStateOf("") }
    val detailError = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var assignee by remember { mutableLongStateOf(0L) }
    var notes by remember { mutableStateOf("") }
    var form by remember { mutableStateOf<String?>(null) }
    val fields = remember { mutableStateMapOf<String, String>() }

    DisposableEffect(Unit) { BookingsScreenOnDispose(onNavigationLocked) }

    fun openForm(kind: String?) {
        form = kind
        fields.clear()
        onNavigationLocked(kind != null)
    }

    fun show(body: JSONObject) {
        detailRoot.value = body
        val booking = body.optJSONObject("booking") ?: JSONObject()
        assignee = if (booking.isNull("assigned_to")) 0L else booking.optLong("assigned_to")
        notes = booking.optString("admin_notes")
    }

    fun change(closeForm: Boolean, call: suspend () -> BookingApiResult) {
        scope.launch {
            busy = true
            feedback.value = ""
            detailError.value = ""
            when (val result = call()) {
                is BookingApiResult.Success -> {
                    show(result.body)
                    feedback.value = result.body.optString("detail")
                    if (closeForm) openForm(null)
                    reload++
                }
                is BookingApiResult.Error -> detailError.value = result.message
            }
            busy = false
        }
    }

    LaunchedEffect(query, status, date, page, reload) {
        // Typing settles before the list is asked again.
        if (query.isNotBlank()) delay(350)
        loading = true
        listError = ""
        when (val result = BookingApi.list(context, accessToken, page, query, status, date)) {
            is BookingApiResult.Success -> {
                items = result.body.optJSONArray("results").enquiryObjects()
                pagination = result.body.optJSONObject("pagination")
            }
            is BookingApiResult.Error -> listError = result.message
        }
        loading = false
    }
    LaunchedEffect(selectedId.value) {
        if (selectedId.value == 0L) return@LaunchedEffect
        when (val result = BookingApi.detail(context, accessToken, selectedId.value)) {
            is BookingApiResult.Success -> show(result.body)
            is BookingApiResult.Error -> detailError.value = result.message
        }
    }

    // The list's rows, keys and content come from one read of the state.
    val rows = items
    val itemContent = BookingItemContent(rows, selectedId, detailRoot, feedback, detailError)
    val keyAt = BookingItemsKeyFunction({ (it as JSONObject).optLong("id") }, rows)

    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = BookInk)) {
                    Text("Back", color = Color.White, fontSize = 12.sp)
                }
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = {
                        reload++
                        val id = selectedId.value
                        if (id != 0L) change(false) { BookingApi.detail(context, accessToken, id) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BookRed)
                ) { Text("Refresh", color = Color.White, fontSize = 12.sp) }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Bookings", color = BookInk, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("Reservations, payments and sales", color = BookMuted, fontSize = 12.sp)
            }
        }
        if (selectedId.value == 0L) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it; page = 1 },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Search customer, phone or car") },
                        singleLine = true
                    )
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = status.isEmpty(), onClick = { status = ""; page = 1 }, label = { Text("All") })
                        BookingStatuses.forEach { s ->
                            FilterChip(selected = status == s, onClick = { status = s; page = 1 }, label = { Text(label(s)) })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = date,
                            onValueChange = { date = it.trim(); page = 1 },
                            modifier = Modifier.weight(1f),
                            label = { Text("Booking date (YYYY-MM-DD)") },
                            singleLine = true
                        )
                        TextButton(onClick = { query = ""; status = ""; date = ""; page = 1 }) { Text("Clear", color = BookRed, fontSize = 12.sp) }
                    }
                }
            }
            if (feedback.value.isNotEmpty()) item { Text(feedback.value, color = BookGreen, fontSize = 13.sp) }
            if (listError.isNotEmpty()) item { Text(listError, color = BookRed, fontSize = 13.sp) }
            if (loading) {
                item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BookRed) } }
            } else if (rows.isEmpty() && listError.isEmpty()) {
                item { Text("No bookings match your filters.", Modifier.fillMaxWidth().padding(24.dp), color = BookMuted, fontSize = 13.sp) }
            }
            items(
                rows.size,
                key = { keyAt(it)!! },
                contentType = BookingItemsContentTypeFunction(BookingItemsNullKey, rows),
                itemContent = itemContent
            )
            pagination?.let { p ->
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { page-- }, enabled = p.optBoolean("has_previous")) { Text("Previous") }
                        Text(
                            "Page ${p.optInt("page", 1)} of ${p.optInt("pages", 1)} · ${p.optInt("total")} bookings",
                            Modifier.weight(1f),
                            color = BookMuted,
                            fontSize = 12.sp
                        )
                        TextButton(onClick = { page++ }, enabled = p.optBoolean("has_next")) { Text("Next") }
                    }
                }
            }
        } else {
            item {
                OutlinedButton(onClick = {
                    openForm(null)
                    selectedId.value = 0L
                    detailRoot.value = null
                    detailError.value = ""
                }) { Text("ALL BOOKINGS", color = BookInk) }
            }
            if (feedback.value.isNotEmpty()) item { Text(feedback.value, color = BookGreen, fontSize = 13.sp) }
            if (detailError.value.isNotEmpty()) item { Text(detailError.value, color = BookRed, fontSize = 13.sp) }
            val root = detailRoot.value
            if (root == null) {
                if (detailError.value.isEmpty()) {
                    item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BookRed) } }
                }
            } else {
                val booking = root.optJSONObject("booking") ?: JSONObject()
                val id = booking.optLong("id")
                item { BookingSummary(booking) }
                item {
                    BookingSection("Assignment") {
                        Row(Modifier.fillMaxWidth().selectable(assignee == 0L) { assignee = 0L }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = assignee == 0L, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Unassigned")
                        }
                        root.optJSONArray("staff").enquiryObjects().forEach { member ->
                            val staffId = member.optLong("id")
                            Row(Modifier.fillMaxWidth().selectable(assignee == staffId) { assignee = staffId }, verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = assignee == staffId, onClick = null)
                                Spacer(Modifier.width(8.dp))
                                Text(member.optString("name"))
                            }
                        }
                        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Admin notes") }, minLines = 3)
                        Button(
                            onClick = {
                                val staffId = assignee.takeIf { it > 0L }
                                val text = notes
                                change(false) { BookingApi.save(context, accessToken, id, staffId, text) }
                            },
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = BookRed)
                        ) { Text("SAVE", color = Color.White) }
                    }
                }
                val actions = (0 until (booking.optJSONArray("actions")?.length() ?: 0)).map { booking.optJSONArray("actions")!!.optString(it) }
                if (form == null && actions.isNotEmpty()) {
                    item {
                        BookingSection("Actions") {
                            if ("mark_contacted" in actions) {
                                OutlinedButton(onClick = { change(false) { BookingApi.progress(context, accessToken, id, "mark_contacted") } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                                    Text("MARK CONTACTED", color = BookInk)
                                }
                            }
                            if ("receive_advance" in actions) {
                                OutlinedButton(onClick = { openForm("advance") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("RECEIVE ADVANCE", color = BookInk) }
                            }
                            if ("complete_sale" in actions) {
                                OutlinedButton(onClick = { openForm("sale") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("COMPLETE SALE", color = BookInk) }
                            }
                            if ("cancel" in actions) {
                                OutlinedButton(onClick = { change(false) { BookingApi.progress(context, accessToken, id, "cancel") } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                                    Text("CANCEL BOOKING", color = BookRed)
                                }
                            }
                        }
                    }
                }
                form?.let { kind ->
                    item {
                        PaymentForm(kind, fields, busy, onClose = { openForm(null) }) {
                            val f = fields.toMap()
                            fun v(key: String) = f[key].orEmpty().trim()
                            if (kind == "advance") {
                                change(true) {
                                    BookingApi.receiveAdvance(context, accessToken, id, v("amount"), v("method"), v("reference"), v("date"), v("time"), v("notes"))
                                }
                            } else {
                                change(true) {
                                    BookingApi.completeSale(context, accessToken, id, v("price"), v("amount"), v("method"), v("reference"), v("date"), v("time"), v("notes"))
                                }
                            }
                        }
                    }
                }
                item {
                    BookingSection("History") {
                        EnquiryHistory(booking.optJSONArray("history"), BookInk, BookMuted)
                    }
                }
            }
        }
    }
}

@Composable
private fun BookingSummary(booking: JSONObject) {
    val car = booking.optJSONObject("car") ?: JSONObject()
    BookingSection(booking.optString("customer_name")) {
        Text("Status: ${label(booking.optString("status"))}", color = BookInk, fontSize = 13.sp)
        Text(booking.optString("phone"), color = BookMuted, fontSize = 13.sp)
        Text(booking.optString("email"), color = BookMuted, fontSize = 13.sp)
        if (booking.optString("message").isNotBlank()) Text("“${booking.optString("message")}”", color = BookMuted, fontSize = 13.sp)
        Text("${car.optString("name")} · ${car.optString("stock_id")} · ${label(car.optString("status"))}", color = BookInk, fontSize = 13.sp)
        if (car.optString("asking_price").isNotBlank()) Text("Asking price: ₹${car.optString("asking_price")}", color = BookInk, fontSize = 13.sp)
        Text("Advance: ₹${booking.optString("advance_amount")}", color = BookInk, fontSize = 13.sp)
        Text("Received: ₹${booking.optString("amount_received")}", color = BookInk, fontSize = 13.sp)
        if (booking.optString("final_selling_price").isNotBlank()) {
            Text("Final price: ₹${booking.optString("final_selling_price")}", color = BookInk, fontSize = 13.sp)
            Text("Balance due: ₹${booking.optString("balance_due")}", color = BookInk, fontSize = 13.sp)
        }
        booking.optJSONArray("payments").enquiryObjects().forEach { p ->
            Text(
                "${label(p.optString("kind"))}: ₹${p.optString("amount")} · ${p.optString("payment_method")} · ${p.optString("transaction_date")}",
                color = BookMuted,
                fontSize = 12.sp
            )
        }
    }
}

/** Receive Advance ("advance") or Complete Sale ("sale"): the values their clients take. */
@Composable
private fun PaymentForm(kind: String, fields: MutableMap<String, String>, busy: Boolean, onClose: () -> Unit, onSubmit: () -> Unit) {
    @Composable
    fun field(key: String, title: String) {
        OutlinedTextField(fields[key].orEmpty(), { fields[key] = it }, Modifier.fillMaxWidth(), label = { Text(title) }, singleLine = key != "notes")
    }
    BookingSection(if (kind == "advance") "Receive Advance" else "Complete Sale") {
        if (kind == "advance") {
            field("amount", "Advance amount (₹)")
        } else {
            field("price", "Final selling price (₹)")
            field("amount", "Amount received now (₹)")
        }
        Text("Payment method", color = BookMuted, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PaymentMethods.forEach { (value, title) ->
                FilterChip(selected = fields["method"] == value, onClick = { fields["method"] = value }, label = { Text(title) })
            }
        }
        field("reference", "Payment reference")
        field("date", "Transaction date (YYYY-MM-DD)")
        field("time", "Transaction time (HH:MM)")
        field("notes", "Payment notes")
        Text("Submitting confirms the payment was received.", color = BookMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onClose, enabled = !busy) { Text("CLOSE", color = BookInk) }
            Button(onClick = onSubmit, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = BookRed)) {
                Text(if (kind == "advance") "RECORD ADVANCE" else "CONFIRM SALE", color = Color.White)
            }
        }
    }
}

@Composable
private fun BookingSection(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, BookBorder)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = BookInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}
