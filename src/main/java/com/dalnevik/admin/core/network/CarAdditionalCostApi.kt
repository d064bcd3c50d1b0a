/*
 * Reads and writes a car's additional cost over HTTP, and marks a car sold, turning each JSON
 * reply into a sealed result. The three suspend functions switch to the IO dispatcher and pass a
 * request body only when writing. Each then calls execute, which opens one connection per call and
 * returns the status with a JSON object. Callers map that pair to Success or Error, and any thrown
 * exception becomes an Error with status 0.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CarAdditionalCostApi {
    /**
     * Because this is a getter, ApiConfig.server is read again on every request. The trailing
     * slash lets execute append "id/action/".
     */
    private val API_ROOT get() = (ApiConfig.server ?: "https://dealer.example") + "/api/mobile/v1/inventory/cars/"

    suspend fun fetch(
        context: Context?,
        accessToken: String?,
        carId: Long,
    ): CarCostReadResult = withContext(Dispatchers.IO) {
        try {
            val (status, body) = execute(accessToken, carId, "additional-cost")
            // Only exactly 200 counts as success here, so any other 2xx becomes an Error.
            // netProfit is null when the reply's value is blank or the text "null".
            if (status == 200) CarCostReadResult.Success(
                amount = body.optString("additional_cost", "0.00"),
                canEdit = body.optBoolean("can_edit", false),
                netProfit = body.optString("net_profit").takeIf { it.isNotBlank() && it != "null" },
            )
            else CarCostReadResult.Error(body.optString("detail", "Unable to load cost."), status)
        } catch (e: Exception) {
            // Failures in execute land here, including the require check on carId, network errors
            // and I/O errors.
            CarCostReadResult.Error(e.message ?: "Unable to load Additional Cost.")
        }
    }

    suspend fun update(
        context: Context?,
        accessToken: String?,
        carId: Long,
        additionalCost: String?,
    ): CarCostWriteResult = withContext(Dispatchers.IO) {
        try {
            // Passing a body makes this a POST. With a null additionalCost, JSONObject.put removes
            // the key, so the body is sent without additional_cost.
            val (status, body) = execute(
                accessToken = accessToken,
                carId = carId,
                action = "additional-cost",
                body = JSONObject().put("additional_cost", additionalCost),
            )
            // A write succeeds only on a 2xx status with success set to true. A 2xx reply without
            // that flag is reported as an Error carrying the 2xx status.
            if (status in 200..299 && body.optBoolean("success", false)) {
                CarCostWriteResult.Success(body.optString("message", "Additional Cost updated."))
            } else {
                CarCostWriteResult.Error(body.optString("detail", "Unable to save cost."), status)
            }
        } catch (e: Exception) {
            CarCostWriteResult.Error(e.message ?: "Unable to update Additional Cost.")
        }
    }

    suspend fun markSold(
        context: Context?,
        accessToken: String?,
        carId: Long,
        soldPrice: String?,
        soldDate: String?,
        additionalCost: String?,
    ): CarCostWriteResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("sold_price", soldPrice)
                .put("sold_at", soldDate)
            // additional_cost is sent only when one is given.
            additionalCost?.let { body.put("additional_cost", it) }

            val (status, response) = execute(accessToken, carId, "mark-sold", body)
            if (status in 200..299 && response.optBoolean("success", false)) {
                CarCostWriteResult.Success(response.optString("message", "Vehicle marked Sold."))
            } else {
                CarCostWriteResult.Error(response.optString("detail", "Unable to mark car Sold."), status)
            }
        } catch (e: Exception) {
            CarCostWriteResult.Error(e.message ?: "Unable to mark vehicle Sold.")
        }
    }

    private fun execute(
        accessToken: String?,
        carId: Long,
        action: String,
        body: JSONObject? = null,
    ): Pair<Int, JSONObject> {
        // A non-positive id throws IllegalArgumentException before any connection opens.
        require(carId > 0)
        val url = URL("$API_ROOT$carId/$action/")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 8_000
            readTimeout = 12_000
            // Redirects are not followed, so a 3xx reply comes back as a non-2xx status and
            // becomes an Error upstream.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let { payload ->
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null. The text is then empty, parsing fails and the generic
            // detail below is used.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Non-JSON responses are replaced by a generic detail message carrying the status code.
            val json = runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("detail", "Server returned HTTP $status.")
            }
            return status to json
        } finally {
            // The connection is closed even when writing or reading throws. The exception still
            // reaches the caller's catch.
            connection.disconnect()
        }
    }
}
