/*
 * Calls the booking endpoints of the mobile API and turns every outcome into a BookingApiResult
 * instead of throwing. Each public function builds a path under enquiries/bookings/ and, for
 * writes, a JSON body, then passes both to request. request runs on the IO dispatcher, gets the
 * host from ApiConfig.getBaseUrl, sends the bearer token and parses the reply as JSON. The object
 * keeps no state between calls, so callers must supply a current token every time.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object BookingApi {
    suspend fun list(
        context: Context,
        token: String,
        page: Int = 1,
        query: String = "",
        status: String = "",
        date: String = "",
    ): BookingApiResult {
        // A page below 1 is raised to 1, so page 0 or -3 is sent as page=1, and the page size is
        // always 15.
        val params = mutableListOf(
            "page=${page.coerceAtLeast(1)}",
            "page_size=15",
        )
        // Blank filters are left out of the query string. The search text is trimmed before
        // encoding, so "  ab c " is sent as q=ab+c.
        if (query.isNotBlank()) params += "q=${query.trim().encode()}"
        if (status.isNotBlank()) params += "status=${status.encode()}"
        if (date.isNotBlank()) params += "date=${date.encode()}"

        return request(
            context = context,
            token = token,
            path = "enquiries/bookings/?${params.joinToString("&")}",
        )
    }

    suspend fun detail(
        context: Context,
        token: String,
        id: Long,
    ): BookingApiResult = request(
        context = context,
        token = token,
        path = "enquiries/bookings/$id/",
    )

    /**
     * A null assignee is sent as an empty string for assigned_to. The key is neither omitted nor
     * set to JSON null.
     */
    suspend fun save(
        context: Context,
        token: String,
        id: Long,
        assignee: Long?,
        notes: String,
    ): BookingApiResult = request(
        context = context,
        token = token,
        path = "enquiries/bookings/$id/update/",
        method = "POST",
        body = JSONObject()
            .put("assigned_to", assignee ?: "")
            .put("admin_notes", notes),
    )

    suspend fun progress(
        context: Context,
        token: String,
        id: Long,
        action: String,
    ): BookingApiResult = request(
        context = context,
        token = token,
        path = "enquiries/bookings/$id/progress/",
        method = "POST",
        body = JSONObject().put("action", action),
    )

    /**
     * Amounts, dates and times go to the server as the strings given, with no parsing here.
     * confirmed_received is set to true on every call.
     */
    suspend fun receiveAdvance(
        context: Context,
        token: String,
        id: Long,
        amount: String,
        paymentMethod: String,
        paymentReference: String,
        transactionDate: String,
        transactionTime: String,
        notes: String,
    ): BookingApiResult = request(
        context = context,
        token = token,
        path = "enquiries/bookings/$id/receive-advance/",
        method = "POST",
        body = JSONObject()
            .put("amount", amount)
            .put("payment_method", paymentMethod)
            .put("payment_reference", paymentReference)
            .put("transaction_date", transactionDate)
            .put("transaction_time", transactionTime)
            .put("notes", notes)
            .put("confirmed_received", true),
    )

    /**
     * This builds the same payload shape as receiveAdvance, with the sale price and the amount
     * received now in place of the single amount.
     */
    suspend fun completeSale(
        context: Context,
        token: String,
        id: Long,
        finalSellingPrice: String,
        amountReceivedNow: String,
        paymentMethod: String,
        paymentReference: String,
        transactionDate: String,
        transactionTime: String,
        notes: String,
    ): BookingApiResult = request(
        context = context,
        token = token,
        path = "enquiries/bookings/$id/complete-sale/",
        method = "POST",
        body = JSONObject()
            .put("final_selling_price", finalSellingPrice)
            .put("amount_received_now", amountReceivedNow)
            .put("payment_method", paymentMethod)
            .put("payment_reference", paymentReference)
            .put("transaction_date", transactionDate)
            .put("transaction_time", transactionTime)
            .put("notes", notes)
            .put("confirmed_received", true),
    )

    /**
     * This is form encoding, so spaces become '+' rather than %20.
     */
    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

    private suspend fun request(
        context: Context,
        token: String,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): BookingApiResult = withContext(Dispatchers.IO) {
        // Trimming the trailing slash stops the "$baseUrl/$path" join from producing a double
        // slash. The paths built above start without a slash.
        val baseUrl = ApiConfig.getBaseUrl(context).trimEnd('/')
        var connection: HttpURLConnection? = null

        try {
            connection = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 15_000
                useCaches = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                // Only POST turns on output and declares a JSON content type. GET requests carry
                // no body.
                if (method == "POST") {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            if (method == "POST") {
                // A POST with no body sends "{}".
                connection.outputStream.use { output ->
                    output.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode is what actually sends the request and waits for the status.
            val status = connection.responseCode
            // For non-2xx statuses the error stream may be null, and the text then falls back to
            // an empty string.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // An empty or non-JSON body yields a null json value here instead of throwing.
            val json = runCatching { JSONObject(text) }.getOrNull()

            if (status in 200..299) {
                // A 2xx reply whose body is not a JSON object is still reported as an Error, and
                // it keeps the status code.
                json?.let { BookingApiResult.Success(it) }
                    ?: BookingApiResult.Error("Invalid response from Django.", status)
            } else {
                val fallback = when (status) {
                    401 -> "Your login session has expired."
                    403 -> "You do not have permission to view these bookings."
                    404 -> "Booking or booking API route not found."
                    409 -> "This booking changed. Refresh and retry."
                    else -> "Unable to load booking (HTTP $status)."
                }
                // A non-blank "detail" from the server takes precedence over the generic message.
                BookingApiResult.Error(
                    message = json?.optString("detail").orEmpty().ifBlank { fallback },
                    statusCode = status,
                )
            }
        } catch (exception: Exception) {
            // Connection failures, timeouts and malformed URLs end up here with no status code,
            // which sets them apart from HTTP errors.
            BookingApiResult.Error(
                exception.message ?: "Unable to connect to the booking server.",
            )
        } finally {
            // This runs on both success and failure. The connection is still null if opening it
            // threw.
            connection?.disconnect()
        }
    }
}
