// Stand-in for the app's Django REST server: enquiries — bookings, test drives and sell-car requests.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Lists answer `{"results": [...], "pagination": {page, page_size, total, pages, has_next, has_previous}}`,
 * newest first. Details and changes answer `{"booking"|"enquiry": {...}, "staff": [{id, name}]}`, changes
 * with a `detail` message. Errors are `{"detail": text}`: 400 bad input, 404 unknown id, 409 a step the
 * record's status does not allow.
 */
class EnquiryRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "enquiries/bookings/", ::bookingList)
        route("GET", "enquiries/bookings/{id}/", ::bookingDetail)
        route("POST", "enquiries/bookings/{id}/update/", ::bookingUpdate)
        route("POST", "enquiries/bookings/{id}/progress/", ::bookingProgress)
        route("POST", "enquiries/bookings/{id}/receive-advance/", ::receiveAdvance)
        route("POST", "enquiries/bookings/{id}/complete-sale/", ::completeSale)
        route("GET", "enquiries/test-drives/", ::driveList)
        route("GET", "enquiries/test-drives/{id}/", ::driveDetail)
        route("POST", "enquiries/test-drives/{id}/status/", ::driveStatus)
        route("POST", "enquiries/test-drives/{id}/update/", ::driveUpdate)
        route("POST", "enquiries/test-drives/{id}/delete/", ::driveDelete)
        route("GET", "enquiries/sell-car/", ::sellList)
        route("GET", "enquiries/sell-car/{id}/", ::sellDetail)
        route("POST", "enquiries/sell-car/{id}/management/", ::sellManage)
        route("POST", "enquiries/sell-car/{id}/progress/", ::sellProgress)
    }

    // ---- bookings ---------------------------------------------------------------------------

    /** Filters q (customer, phone, email, car, stock id), status, date (day received). */
    private fun bookingList(call: Call): Reply {
        call.require("view_booking")
        val rows = db.bookings.filter { b ->
            val car = car(b)
            matches(call.q("q"), b.optString("customer_name"), b.optString("phone"), b.optString("email"),
                carName(car), car?.optString("stock_id").orEmpty()) &&
                (call.q("status").isEmpty() || b.optString("status") == call.q("status")) &&
                (call.q("date").isEmpty() || dateOf(b.optString("created_at"))?.toString() == call.q("date"))
        }
        return json(page(call, rows) { b ->
            val car = car(b)
            obj("id" to b.optLong("id"), "customer_name" to b.optString("customer_name"), "car_name" to carName(car),
                "stock_id" to car?.optString("stock_id").orEmpty(), "phone" to b.optString("phone"),
                "status" to b.optString("status"), "created_at" to b.optString("created_at"))
        })
    }

    private fun bookingDetail(call: Call): Reply {
        call.require("view_booking")
        return json(bookingAnswer(booking(call)))
    }

    /** `{"assigned_to": id or "", "admin_notes"}`. */
    private fun bookingUpdate(call: Call): Reply {
        val account = call.require("change_booking")
        val b = booking(call)
        manage(call, account, b, "view_booking")
        return json(bookingAnswer(b).put("detail", "Booking updated."))
    }

    /** `{"action": "mark_contacted" | "cancel"}`. */
    private fun bookingProgress(call: Call): Reply {
        val account = call.require("change_booking")
        val b = booking(call)
        val action = call.json.optString("action")
        if (action !in setOf("mark_contacted", "cancel")) haltDetail(400, "Unknown booking action.")
        if (action !in bookingActions(b)) {
            haltDetail(409, "This booking is ${label(b.optString("status"))}; it cannot be ${if (action == "cancel") "cancelled" else "marked contacted"}.")
        }
        val before = b.optString("status")
        if (action == "cancel") {
            b.put("status", "cancelled")
            // An advance reserved the car; it becomes available again unless another booking holds an advance on it.
            val car = car(b)
            val held = db.bookings.any { it !== b && it.optLong("car_id") == b.optLong("car_id") && it.optString("status") == "advance_received" }
            if (car != null && car.optString("status") == "reserved" && !held) {
                car.put("status", "available").put("updated_at", now())
            }
        } else {
            b.put("status", "contacted")
        }
        log(b, account, "Status changed", "${label(before)} → ${label(b.optString("status"))}")
        return json(bookingAnswer(b).put("detail", if (action == "cancel") "Booking cancelled." else "Booking marked as contacted."))
    }

    /** Adds the amount to the booking's advance and received totals and reserves the car. */
    private fun receiveAdvance(call: Call): Reply {
        val account = call.require("change_booking")
        val b = booking(call)
        if ("receive_advance" !in bookingActions(b)) {
            haltDetail(409, "This booking is ${label(b.optString("status"))}; no advance can be received.")
        }
        val amount = amount(call, "amount", "advance amount", allowZero = false)
        val payment = payment(call, "advance", amount, account)
        b.put("amount_received", fmt(received(b) + amount))
        b.put("advance_amount", fmt(money(b.optString("advance_amount")) + amount))
        payments(b).put(payment)
        val before = b.optString("status")
        b.put("status", "advance_received")
        val car = car(b)
        if (car != null && car.optString("status") == "available") car.put("status", "reserved").put("updated_at", now())
        log(b, account, "Advance received", "₹${fmt(amount)} by ${payment.optString("payment_method")}" +
            if (before != "advance_received") " (${label(before)} → Advance Received)" else "")
        return json(bookingAnswer(b).put("detail", "Advance of ₹${fmt(amount)} recorded."))
    }

    /** Records the final price and last payment; the booking is completed and its car sold. */
    private fun completeSale(call: Call): Reply {
        val account = call.require("change_booking")
        val b = booking(call)
        if ("complete_sale" !in bookingActions(b)) {
            haltDetail(409, "This booking is ${label(b.optString("status"))}; the sale cannot be completed.")
        }
        val car = car(b) ?: haltDetail(409, "The booked car no longer exists.")
        if (car.optString("status") == "sold") haltDetail(409, "This car has already been sold.")
        val price = amount(call, "final_selling_price", "final selling price", allowZero = false)
        val paidNow = amount(call, "amount_received_now", "amount received now", allowZero = true)
        val total = received(b) + paidNow
        if (total > price) haltDetail(400, "The amounts received (₹${fmt(total)}) exceed the final selling price.")
        val payment = payment(call, "sale", paidNow, account)
        if (paidNow.signum() > 0) payments(b).put(payment)
        b.put("amount_received", fmt(total)).put("final_selling_price", fmt(price)).put("status", "completed")
        car.put("status", "sold").put("sold_price", fmt(price))
            .put("sold_at", payment.optString("transaction_date")).put("updated_at", now())
        log(b, account, "Sale completed", "Final price ₹${fmt(price)}" + if (paidNow.signum() > 0) ", ₹${fmt(paidNow)} received" else "")
        return json(bookingAnswer(b).put("detail", "Sale completed. ${car.optString("stock_id")} is now sold."))
    }

    private fun booking(call: Call) = db.find("bookings", call.id()) ?: haltDetail(404, "Booking not found.")

    private fun bookingAnswer(b: JSONObject): JSONObject {
        val car = car(b)
        val finalPrice = b.optString("final_selling_price")
        val booking = obj(
            "id" to b.optLong("id"),
            "status" to b.optString("status"),
            "customer_name" to b.optString("customer_name"),
            "phone" to b.optString("phone"),
            "email" to b.optString("email"),
            "message" to b.optString("message"),
            "created_at" to b.optString("created_at"),
            "car" to obj("id" to b.optLong("car_id"), "name" to carName(car), "stock_id" to car?.optString("stock_id").orEmpty(),
                "status" to car?.optString("status").orEmpty(), "asking_price" to car?.optString("asking_price").orEmpty()),
            "advance_amount" to fmt(money(b.optString("advance_amount"))),
            "amount_received" to fmt(received(b)),
            "final_selling_price" to if (finalPrice.isBlank()) "" else fmt(money(finalPrice)),
            "balance_due" to if (finalPrice.isBlank()) "" else fmt(money(finalPrice) - received(b)),
            "payments" to (b.optJSONArray("payments") ?: JSONArray()),
            "actions" to arr(bookingActions(b)),
            "history" to history(b, "Booking received"),
        )
        assignment(booking, b)
        return obj("booking" to booking, "staff" to staff("view_booking"))
    }

    /** The steps the booking's status allows: mark_contacted, receive_advance, complete_sale, cancel. */
    private fun bookingActions(b: JSONObject): List<String> = when (b.optString("status")) {
        "new" -> listOf("mark_contacted", "receive_advance", "complete_sale", "cancel")
        "contacted", "advance_received" -> listOf("receive_advance", "complete_sale", "cancel")
        else -> emptyList()
    }

    private fun received(b: JSONObject) = money(b.optString("amount_received").ifBlank { b.optString("advance_amount") })

    private fun payments(b: JSONObject): JSONArray = b.optJSONArray("payments") ?: JSONArray().also { b.put("payments", it) }

    /** A payment record from the body (amount already checked); 400 without confirmed_received or a method. */
    private fun payment(call: Call, kind: String, amount: BigDecimal, account: Account): JSONObject {
        val body = call.json
        if (!body.optBoolean("confirmed_received")) haltDetail(400, "Confirm that the payment was received.")
        val method = body.optString("payment_method").trim()
        if (method.isEmpty() && amount.signum() > 0) haltDetail(400, "Select a payment method.")
        val date = body.optString("transaction_date").trim().let { t ->
            if (t.isEmpty()) LocalDate.now().toString()
            else runCatching { LocalDate.parse(t).toString() }.getOrNull() ?: haltDetail(400, "Enter a valid transaction date (YYYY-MM-DD).")
        }
        val time = body.optString("transaction_time").trim().let { t ->
            if (t.isEmpty()) LocalTime.now().format(HH_MM)
            else time(t)?.format(HH_MM) ?: haltDetail(400, "Enter a valid transaction time (HH:MM).")
        }
        return obj("kind" to kind, "amount" to fmt(amount), "payment_method" to method,
            "payment_reference" to body.optString("payment_reference").trim(), "transaction_date" to date,
            "transaction_time" to time, "notes" to body.optString("notes").trim(), "recorded_by" to account.name,
            "recorded_at" to now())
    }

    // ---- test drives ------------------------------------------------------------------------

    /** Filters q (customer, phone, email, car, stock id), status, date (the preferred date). */
    private fun driveList(call: Call): Reply {
        call.require("view_testdrive")
        val rows = db.testDrives.filter { t ->
            val car = car(t)
            matches(call.q("q"), t.optString("customer_name"), t.optString("phone"), t.optString("email"),
                carName(car), car?.optString("stock_id").orEmpty()) &&
                (call.q("status").isEmpty() || t.optString("status") == call.q("status")) &&
                (call.q("date").isEmpty() || t.optString("preferred_date") == call.q("date"))
        }
        return json(page(call, rows) { t ->
            val car = car(t)
            obj("id" to t.optLong("id"), "customer_name" to t.optString("customer_name"), "car_name" to carName(car),
                "stock_id" to car?.optString("stock_id").orEmpty(), "phone" to t.optString("phone"),
                "preferred_date" to t.optString("preferred_date"), "preferred_time" to t.optString("preferred_time"),
                "status" to t.optString("status"), "created_at" to t.optString("created_at"))
        })
    }

    private fun driveDetail(call: Call): Reply {
        call.require("view_testdrive")
        return json(driveAnswer(drive(call)))
    }

    /** `{"status"}`. */
    private fun driveStatus(call: Call): Reply {
        val account = call.require("change_testdrive")
        val t = drive(call)
        setStatus(t, account, call.json.optString("status"), DRIVE_STATUSES)
        return json(driveAnswer(t).put("detail", "Status updated to ${label(t.optString("status"))}."))
    }

    /** `{"status", "assigned_to": id or "", "admin_notes"}`; a new assignee other than the caller gets an alert. */
    private fun driveUpdate(call: Call): Reply {
        val account = call.require("change_testdrive")
        val t = drive(call)
        val status = call.json.optString("status")
        if (status !in DRIVE_STATUSES) haltDetail(400, "Select a valid status.")
        val before = if (t.isNull("assigned_to")) 0L else t.optLong("assigned_to")
        manage(call, account, t, "view_testdrive")
        setStatus(t, account, status, DRIVE_STATUSES)
        val after = if (t.isNull("assigned_to")) 0L else t.optLong("assigned_to")
        if (after != 0L && after != before && after != account.id) {
            val car = car(t)
            val day = runCatching { LocalDate.parse(t.optString("preferred_date")).format(D_MMM) }.getOrDefault(t.optString("preferred_date"))
            db.notifications += obj("id" to db.nextId("notifications"), "kind" to "assignment", "enquiry_id" to t.optLong("id"),
                "recipient_id" to after, "read_by" to JSONArray(), "title" to "New test drive assigned",
                "message" to "${t.optString("customer_name")} - ${carName(car)}, $day ${t.optString("preferred_time")}".trim(),
                "created_at" to now())
        }
        return json(driveAnswer(t).put("detail", "Test drive enquiry updated."))
    }

    /** `{"confirmation_id": id}` must name this enquiry; its notifications go with it. */
    private fun driveDelete(call: Call): Reply {
        call.require("delete_testdrive")
        val t = drive(call)
        val id = t.optLong("id")
        if (call.json.optLong("confirmation_id", -1) != id) haltDetail(400, "Confirmation did not match this enquiry.")
        db.testDrives.remove(t)
        db.notifications.removeAll { it.optString("kind") in setOf("test_drive", "assignment") && it.optLong("enquiry_id") == id }
        return json(obj("detail" to "Test drive enquiry deleted.", "id" to id))
    }

    private fun drive(call: Call) = db.find("test_drives", call.id()) ?: haltDetail(404, "Test drive enquiry not found.")

    private fun driveAnswer(t: JSONObject): JSONObject {
        val car = car(t)
        val enquiry = obj(
            "id" to t.optLong("id"),
            "status" to t.optString("status"),
            "customer_name" to t.optString("customer_name"),
            "phone" to t.optString("phone"),
            "email" to t.optString("email"),
            "preferred_date" to t.optString("preferred_date"),
            "preferred_time" to t.optString("preferred_time"),
            "created_at" to t.optString("created_at"),
            "car" to obj("id" to t.optLong("car_id"), "name" to carName(car), "stock_id" to car?.optString("stock_id").orEmpty(),
                "status" to car?.optString("status").orEmpty()),
            "history" to history(t, "Test drive requested"),
        )
        assignment(enquiry, t)
        return obj("enquiry" to enquiry, "staff" to staff("view_testdrive"))
    }

    // ---- sell car ---------------------------------------------------------------------------

    /** Page (0 counts as 1), q (customer, phone, email, city, brand, model), status; 15 a page. */
    private fun sellList(call: Call): Reply {
        call.require("view_sellcar")
        val rows = db.sellCar.filter { s ->
            matches(call.q("q"), s.optString("customer_name"), s.optString("phone"), s.optString("email"),
                s.optString("city"), s.optString("brand"), s.optString("model")) &&
                (call.q("status").isEmpty() || s.optString("status") == call.q("status"))
        }
        return json(page(call, rows) { s ->
            obj("id" to s.optLong("id"), "customer_name" to s.optString("customer_name"), "brand" to s.optString("brand"),
                "model" to s.optString("model"), "year" to year(s), "phone" to s.optString("phone"),
                "status" to s.optString("status"), "created_at" to s.optString("created_at"))
        })
    }

    private fun sellDetail(call: Call): Reply {
        call.require("view_sellcar")
        return json(sellAnswer(sell(call)))
    }

    /** `{"assigned_to": id or null, "admin_notes"}`. */
    private fun sellManage(call: Call): Reply {
        val account = call.require("change_sellcar")
        val s = sell(call)
        manage(call, account, s, "view_sellcar")
        return json(sellAnswer(s).put("detail", "Enquiry updated."))
    }

    /** `{"status"}` plus inspection_date/inspection_time (inspection_scheduled) or offer_amount (offer_made). */
    private fun sellProgress(call: Call): Reply {
        val account = call.require("change_sellcar")
        val s = sell(call)
        val status = call.json.optString("status")
        if (status !in SELL_STATUSES) haltDetail(400, "Select a valid status.")
        if (status == "inspection_scheduled") {
            val date = runCatching { LocalDate.parse(call.json.optString("inspection_date").trim()) }.getOrNull()
                ?: haltDetail(400, "Enter a valid inspection date (YYYY-MM-DD).")
            val time = time(call.json.optString("inspection_time").trim())
                ?: haltDetail(400, "Enter a valid inspection time (HH:MM).")
            s.put("inspection_date", date.toString()).put("inspection_time", time.format(HH_MM))
            log(s, account, "Inspection scheduled", "${date.format(D_MMM)} ${time.format(HH_MM)}")
        }
        if (status == "offer_made") {
            val offer = amount(call, "offer_amount", "offer amount", allowZero = false)
            s.put("offer_amount", fmt(offer))
            log(s, account, "Offer made", "₹${fmt(offer)}")
        }
        setStatus(s, account, status, SELL_STATUSES)
        return json(sellAnswer(s).put("detail", "Status updated to ${label(status)}."))
    }

    private fun sell(call: Call) = db.find("sell_car", call.id()) ?: haltDetail(404, "Sell car enquiry not found.")

    private fun sellAnswer(s: JSONObject): JSONObject {
        val expected = s.optString("expected_price")
        val offer = s.optString("offer_amount")
        val enquiry = obj(
            "id" to s.optLong("id"),
            "status" to s.optString("status"),
            "customer_name" to s.optString("customer_name"),
            "phone" to s.optString("phone"),
            "email" to s.optString("email"),
            "city" to s.optString("city"),
            "brand" to s.optString("brand"),
            "model" to s.optString("model"),
            "variant" to s.optString("variant"),
            "year" to year(s),
            "kilometres" to s.optInt("kilometres"),
            "fuel" to s.optString("fuel"),
            "transmission" to s.optString("transmission"),
            "expected_price" to if (expected.isBlank()) "" else fmt(money(expected)),
            "inspection_date" to s.optString("inspection_date"),
            "inspection_time" to s.optString("inspection_time"),
            "offer_amount" to if (offer.isBlank()) "" else fmt(money(offer)),
            "photos" to (s.optJSONArray("photos") ?: JSONArray()),
            "created_at" to s.optString("created_at"),
            "history" to history(s, "Sell car enquiry received"),
        )
        assignment(enquiry, s)
        return obj("enquiry" to enquiry, "staff" to staff("view_sellcar"))
    }

    private fun year(s: JSONObject): Any = s.optInt("manufacturing_year").takeIf { it > 0 } ?: ""

    // ---- shared -----------------------------------------------------------------------------

    private fun car(record: JSONObject): JSONObject? = db.find("cars", record.optLong("car_id"))

    /** Active accounts that may work an area (its view permission): the assignee choices, `[{id, name}]`. */
    private fun staff(permission: String): JSONArray =
        arr(db.accounts.filter { it.can(permission) }.map { obj("id" to it.id, "name" to it.name) })

    /** Adds `assigned_to` (id or null), `assigned_to_name` and `admin_notes` of [record] to [out]. */
    private fun assignment(out: JSONObject, record: JSONObject) {
        val id = if (record.isNull("assigned_to")) 0L else record.optLong("assigned_to")
        out.put("assigned_to", if (id == 0L) JSONObject.NULL else id)
        out.put("assigned_to_name", db.account(id)?.name.orEmpty())
        out.put("admin_notes", record.optString("admin_notes"))
    }

    /** Applies the body's assigned_to ("", null or an account of [permission]) and admin_notes to [record]. */
    private fun manage(call: Call, account: Account, record: JSONObject, permission: String) {
        val body = call.json
        if (body.has("assigned_to")) {
            val raw = body.opt("assigned_to")
            val id = if (raw == null || raw == JSONObject.NULL || raw.toString().isBlank()) 0L
            else raw.toString().toLongOrNull() ?: haltDetail(400, "Select a valid staff member.")
            if (id != 0L && db.account(id)?.can(permission) != true) haltDetail(400, "Select a valid staff member.")
            val before = if (record.isNull("assigned_to")) 0L else record.optLong("assigned_to")
            if (id != before) {
                record.put("assigned_to", if (id == 0L) JSONObject.NULL else id)
                log(record, account, if (id == 0L) "Unassigned" else "Assigned", db.account(id)?.name.orEmpty())
            }
        }
        if (body.has("admin_notes")) {
            val notes = body.optString("admin_notes").trim()
            if (notes != record.optString("admin_notes")) {
                record.put("admin_notes", notes)
                log(record, account, "Notes updated", notes)
            }
        }
    }

    private fun setStatus(record: JSONObject, account: Account, status: String, allowed: List<String>) {
        if (status !in allowed) haltDetail(400, "Select a valid status.")
        val before = record.optString("status")
        if (status != before) {
            record.put("status", status)
            log(record, account, "Status changed", "${label(before)} → ${label(status)}")
        }
    }

    private fun log(record: JSONObject, by: Account, event: String, note: String = "") {
        val history = record.optJSONArray("history") ?: JSONArray().also { record.put("history", it) }
        history.put(obj("event" to event, "note" to note, "by" to by.name, "at" to now()))
    }

    /** `[{event, note, by, at}]`, oldest first, starting with the customer's request. */
    private fun history(record: JSONObject, received: String): JSONArray {
        val out = JSONArray().put(obj("event" to received, "note" to "", "by" to record.optString("customer_name"),
            "at" to record.optString("created_at")))
        record.optJSONArray("history")?.objects()?.forEach { out.put(it) }
        return out
    }

    /** One page of [rows], newest first: `{"results", "pagination"}`. Pages past the end give the last page. */
    private fun page(call: Call, rows: List<JSONObject>, item: (JSONObject) -> JSONObject): JSONObject {
        val size = call.q("page_size").toIntOrNull()?.coerceIn(1, 50) ?: PAGE_SIZE
        val total = rows.size
        val pages = maxOf(1, (total + size - 1) / size)
        val page = (call.q("page").toIntOrNull() ?: 1).coerceIn(1, pages)
        val slice = rows.sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optLong("id") })
            .drop((page - 1) * size).take(size)
        return obj("results" to arr(slice.map(item)), "pagination" to obj("page" to page, "page_size" to size,
            "total" to total, "pages" to pages, "has_next" to (page < pages), "has_previous" to (page > 1)))
    }

    private fun matches(q: String, vararg fields: String): Boolean =
        q.isBlank() || fields.any { it.contains(q.trim(), ignoreCase = true) }

    /** A positive (or, with [allowZero], non-negative) plain decimal of at most 2 places; 400 otherwise. */
    private fun amount(call: Call, key: String, name: String, allowZero: Boolean): BigDecimal {
        val text = call.json.optString(key).trim()
        val value = text.takeIf { DECIMAL.matches(it) }?.toBigDecimalOrNull()
        if (value == null || (value.signum() == 0 && !allowZero)) haltDetail(400, "Enter a valid $name.")
        return value
    }

    /** "9:30", "09:30" or "09:30:00"; null otherwise. */
    private fun time(text: String): LocalTime? = runCatching { LocalTime.parse(text, H_MM) }.getOrNull()

    private fun money(text: String): BigDecimal = text.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun fmt(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

    companion object {
        const val PAGE_SIZE = 15
        val DRIVE_STATUSES = listOf("new", "confirmed", "completed", "cancelled", "no_show")
        val SELL_STATUSES = listOf("new", "contacted", "inspection_scheduled", "offer_made", "purchased", "rejected")
        private val DECIMAL = Regex("\\d+(\\.\\d{1,2})?")
        private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")
        private val H_MM = DateTimeFormatter.ofPattern("H:mm[:ss]")
        private val D_MMM = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

        fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        /** "Brand Model" of a car record ("" for none). */
        fun carName(car: JSONObject?): String =
            listOfNotNull(car?.optString("brand"), car?.optString("model")).filter { it.isNotBlank() }.joinToString(" ")

        /** The local day of an ISO timestamp or date ("2026-12-14T11:20:00Z", "2026-12-14"); null if unreadable. */
        fun dateOf(text: String): LocalDate? =
            runCatching { OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
                ?: runCatching { LocalDate.parse(text.take(10)) }.getOrNull()

        /** "advance_received" -> "Advance Received". */
        fun label(status: String): String =
            status.split('_').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    }
}
