/*
 * Exposes the admin backend's sell-car enquiry and notification endpoints as suspend calls. Each
 * public method builds a route and an optional JSON body and delegates to request. request uses
 * GET when the body is null and POST otherwise, runs on the IO dispatcher, and wraps the outcome
 * in SellCarResult. Every call opens and disconnects its own connection, so no state is shared
 * between calls. HTTP, parsing and connection failures come back as Error results instead of being
 * thrown.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SellCarApi {
    /**
     * Form-encodes user text as UTF-8, so a space becomes "+" and "&" becomes "%26" and cannot
     * split the query string.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    suspend fun list(context: Context, token: String, page: Int, search: String, status: String) =
        request(context, token, "enquiries/sell-car/?page=$page&q=${encode(search)}&status=${encode(status)}", null)

    suspend fun detail(context: Context, token: String, id: Long) =
        request(context, token, "enquiries/sell-car/$id/", null)

    suspend fun manage(context: Context, token: String, id: Long, staffId: Long?, notes: String) =
        request(context, token, "enquiries/sell-car/$id/management/", JSONObject().apply {
            // A null staffId is sent as an explicit JSON null rather than leaving the key out.
            put("assigned_to", staffId ?: JSONObject.NULL)
            put("admin_notes", notes)
        })

    suspend fun progress(
        context: Context,
        token: String,
        id: Long,
        status: String,
        date: String,
        time: String,
        offer: String
    ) = request(context, token, "enquiries/sell-car/$id/progress/", JSONObject().apply {
        put("status", status)
        // Only these two statuses carry extra fields, and other arguments are dropped. For
        // example, "offer_made" sends only status and offer_amount.
        if (status == "inspection_scheduled") {
            put("inspection_date", date)
            put("inspection_time", time)
        }
        if (status == "offer_made") put("offer_amount", offer)
    })

    suspend fun alerts(context: Context, token: String) =
        request(context, token, "notifications/sell-car/", null)

    suspend fun acknowledge(context: Context, token: String, alertId: Long) =
        request(context, token, "notifications/sell-car/$alertId/read/", JSONObject())

    suspend fun unifiedNotifications(context: Context, token: String) =
        request(context, token, "notifications/", null)

    suspend fun acknowledgeUnified(
        context: Context,
        token: String,
        kind: String,
        alertId: Long
    ): SellCarResult {
        // kind is placed directly in the path, so it must be one of these values and the id must
        // be positive before any network call is made.
        val allowed = setOf("test_drive", "booking", "sell_car", "assignment")
        if (kind !in allowed || alertId <= 0L) {
            return SellCarResult.Error("Invalid notification.")
        }
        return request(context, token, "notifications/$kind/$alertId/read/", JSONObject())
    }

    suspend fun registerDevice(context: Context, token: String, fcmToken: String) =
        request(context, token, "notifications/device/", JSONObject().apply {
            put("token", fcmToken)
            put("action", "register")
        })

    suspend fun unregisterDevice(context: Context, token: String, fcmToken: String) =
        request(context, token, "notifications/device/", JSONObject().apply {
            put("token", fcmToken)
            put("action", "unregister")
        })

    private suspend fun request(
        context: Context,
        token: String,
        route: String,
        body: JSONObject?
    ): SellCarResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val baseUrl = ApiConfig.getBaseUrl(context).trimEnd('/')
            connection = (URL("$baseUrl/$route").openConnection() as HttpURLConnection).apply {
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 12000
                readTimeout = 18000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read below, which completes the
                    // exchange.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = connection.responseCode
            // errorStream can be null. text then stays null and parses as an empty object.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // An unreadable or non-JSON body is treated as an empty object
            val parsed = runCatching { JSONObject(text.orEmpty()) }.getOrDefault(JSONObject())
            if (code in 200..299) SellCarResult.Success(parsed)
            else SellCarResult.Error(parsed.optString("detail").ifBlank { "HTTP $code · Request failed." })
        } catch (error: Exception) {
            // Any exception, including a bad base URL or a timeout, becomes this fixed message,
            // and the cause is discarded.
            SellCarResult.Error("Unable to connect to Northwind Autos. Please try again.")
        } finally {
            // Runs on success, error and exception paths alike.
            connection?.disconnect()
        }
    }
}
