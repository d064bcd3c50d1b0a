/*
 * Sends stock changes for one car to the admin inventory API. The two public methods check their
 * input locally and return an Error without any network call when it fails. Otherwise they pass a
 * JSON payload and the status they expect back to submit, which posts it on the IO dispatcher.
 * submit turns HTTP failures, unconfirmed replies and thrown exceptions into Error results, and
 * returns Success only when the server echoes the expected status.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL

object CarStockActionsApi {

    suspend fun updateStatus(
        context: Context,
        accessToken: String,
        carId: Long,
        status: String,
    ): CarStockActionResult {
        // Only these three statuses are accepted here; "sold" goes through markSold, which also
        // needs a price and a date.
        if (status !in setOf("available", "reserved", "hidden")) {
            return CarStockActionResult.Error("Invalid stock status.")
        }

        return submit(
            context = context,
            accessToken = accessToken,
            carId = carId,
            path = "status/",
            payload = JSONObject().put("status", status),
            expectedStatus = status,
        )
    }

    suspend fun markSold(
        context: Context,
        accessToken: String,
        carId: Long,
        soldPrice: String,
        soldDate: String,
    ): CarStockActionResult {
        val price = soldPrice.trim().toBigDecimalOrNull()
        // Rejects zero, negative values and more than two decimals: "12.345" has scale 3 and
        // fails, while "12.30" passes and is sent through toPlainString, so no exponent form
        // reaches the server.
        if (price == null || price <= BigDecimal.ZERO || price.scale() > 2) {
            return CarStockActionResult.Error("Enter a valid sold price greater than zero.")
        }
        // Only the digit shape 4-2-2 is checked here, not whether the day exists.
        if (!soldDate.matches("""\d{4}-\d{2}-\d{2}""".toRegex())) {
            return CarStockActionResult.Error("Select a valid sold date.")
        }

        return submit(
            context = context,
            accessToken = accessToken,
            carId = carId,
            path = "mark-sold/",
            payload = JSONObject()
                .put("sold_price", price.toPlainString())
                .put("sold_at", soldDate),
            expectedStatus = "sold",
        )
    }

    private suspend fun submit(
        context: Context,
        accessToken: String,
        carId: Long,
        path: String,
        payload: JSONObject,
        expectedStatus: String,
    ): CarStockActionResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // Trailing slashes are trimmed so that joining with "/inventory" never yields a double
            // slash.
            val baseUrl = ApiConfig.getBaseUrl(context).trimEnd('/')
            connection = (URL("$baseUrl/inventory/cars/$carId/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                useCaches = false
            }

            // The body must be written before responseCode is read, and use closes the stream once
            // it is written.
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            // HttpURLConnection throws when inputStream is read for an error code, so errorStream
            // is read instead; either may be null, which leaves body null.
            val body = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
            // An empty or non-JSON body gives null instead of throwing, so such replies still get
            // a code-based message.
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()

            if (statusCode !in 200..299) {
                // A non-blank "detail" from the server overrides the fixed per-code messages.
                val detail = json?.optString("detail")?.takeIf { it.isNotBlank() }
                val message = detail ?: when (statusCode) {
                    401 -> "Your session has expired. Please log in again."
                    403 -> "You do not have permission to change this vehicle."
                    404 -> "Vehicle not found."
                    409 -> "Vehicle status changed. Refresh the list and try again."
                    else -> "Unable to update vehicle status."
                }
                return@withContext CarStockActionResult.Error(message, statusCode)
            }

            // The server must echo back the requested status before the change counts as done.
            if (json == null || !json.optBoolean("success", false) || json.optString("status") != expectedStatus) {
                // A 2xx reply that lacks success=true, or that echoes another status (such as
                // "reserved" after "hidden" was requested), becomes an Error with no status code.
                return@withContext CarStockActionResult.Error(
                    "Server did not confirm the updated stock status. Refresh to verify.",
                )
            }

            CarStockActionResult.Success(
                message = json.optString("message").ifBlank { "Vehicle updated." },
                stockStatus = expectedStatus,
            )
        } catch (e: Exception) {
            // Any exception, timeouts included, becomes an Error that prefers the exception's own
            // message.
            CarStockActionResult.Error(e.message ?: "Network error. Refresh inventory before retrying.")
        } finally {
            // Runs on every path, including the early returns from withContext.
            connection?.disconnect()
        }
    }
}
