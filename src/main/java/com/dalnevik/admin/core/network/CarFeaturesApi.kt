/*
 * Loads and saves a car's feature lists over HTTP, off the caller's thread on Dispatchers.IO. Both
 * load and save pass through execute, which builds the per-car endpoint from the configured base
 * URL, sends the bearer token and any JSON body, and returns the status code with the body text.
 * parseResponse then turns that pair into either feature data or a user-facing error message. Any
 * exception from networking or parsing is caught in load or save and returned as an error result
 * rather than thrown. The object keeps no state between calls.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object CarFeaturesApi {
    /**
     * The fallback text is used only when the caught exception carries no message.
     */
    suspend fun load(context: Context, token: String, carId: Long): VehicleFeaturesResult = withContext(Dispatchers.IO) {
        try {
            val (statusCode, body) = execute(context, token, carId, "GET")
            parseResponse(statusCode, body)
        } catch (error: Exception) {
            VehicleFeaturesResult.Error(error.message ?: "Unable to load vehicle features.")
        }
    }

    /**
     * Save parses its reply with the same parser as load, so a successful POST must return the
     * full feature response shape.
     */
    suspend fun save(context: Context, token: String, carId: Long, standardFeatures: List<String>, customFeatures: List<String>): VehicleFeaturesResult = withContext(Dispatchers.IO) {
        try {
            // For standardFeatures ["a"] and no custom features this sends
            // {"standard_features":["a"],"custom_features":[]}; empty lists go out as empty
            // arrays, not omitted keys.
            val payload = JSONObject()
            payload.put("standard_features", JSONArray(standardFeatures))
            payload.put("custom_features", JSONArray(customFeatures))
            val (statusCode, body) = execute(context, token, carId, "POST", payload)
            parseResponse(statusCode, body)
        } catch (error: Exception) {
            VehicleFeaturesResult.Error(error.message ?: "Unable to save vehicle features.")
        }
    }

    private fun execute(context: Context, token: String, carId: Long, method: String, payload: JSONObject? = null): Pair<Int, String> {
        val endpoint = ApiConfig.getBaseUrl(context).trimEnd('/') + "/inventory/cars/${carId}/features/"
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                useCaches = false
                // Redirects are not followed, so a 3xx status comes back as is and parseResponse
                // reports it as a failed request.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                if (payload != null) {
                    val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Fixed-length mode needs the exact byte count, so the UTF-8 byte array size
                    // is used rather than the string length.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            // Reading responseCode sends the request, so the body must already be written above.
            val statusCode = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; the safe calls and orEmpty
            // turn that into an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            Pair(statusCode, body)
        } finally {
            // Disconnect runs whether reading succeeded or threw; an exception still reaches the
            // catch in load or save.
            connection.disconnect()
        }
    }

    private fun parseResponse(statusCode: Int, body: String): VehicleFeaturesResult {
        if (statusCode !in 200..299) {
            // An empty or non-JSON body, or one without "detail", yields an empty detail.
            val detail = try { JSONObject(body).optString("detail") } catch (_: Throwable) { "" }
            val message = when (statusCode) {
                // A 401 always gets this fixed text; other codes prefer the server's detail, so a
                // 500 without detail reads "Feature request failed (HTTP 500)."
                401 -> "Your session has expired. Please retry after session renewal."
                403 -> detail.ifBlank { "You do not have permission to manage these features." }
                else -> detail.ifBlank { "Feature request failed (HTTP $statusCode)." }
            }
            return VehicleFeaturesResult.Error(message)
        }
        return try {
            val root = JSONObject(body)
            val standardOptions = ArrayList<VehicleFeatureOption>()
            // The get* calls throw when a key is missing or mistyped, turning the whole reply into
            // an error, while opt* fields fall back to "" or false.
            val standardArr = root.getJSONArray("standard_options")
            for (i in 0 until standardArr.length()) {
                val item = standardArr.getJSONObject(i)
                standardOptions.add(VehicleFeatureOption(item.optString("value"), item.optString("label")))
            }
            val selectedStandard = ArrayList<String>()
            val selectedArr = root.getJSONArray("selected_standard")
            for (i in 0 until selectedArr.length()) {
                selectedStandard.add(selectedArr.getString(i))
            }
            val customFeatures = ArrayList<VehicleCustomFeature>()
            val customArr = root.getJSONArray("custom_features")
            for (i in 0 until customArr.length()) {
                val item = customArr.getJSONObject(i)
                // Each custom feature must carry a numeric id; a missing name becomes "".
                customFeatures.add(VehicleCustomFeature(item.getLong("id"), item.optString("name")))
            }
            val permissionsObj = root.getJSONObject("permissions")
            val permissions = VehicleFeaturePermissions(
                canView = permissionsObj.optBoolean("can_view"),
                canAdd = permissionsObj.optBoolean("can_add"),
                canChange = permissionsObj.optBoolean("can_change"),
                canDelete = permissionsObj.optBoolean("can_delete"),
            )
            VehicleFeaturesResult.Success(
                VehicleFeaturesData(
                    carId = root.getLong("car_id"),
                    stockId = root.optString("stock_id"),
                    standardOptions = standardOptions,
                    selectedStandard = selectedStandard,
                    customFeatures = customFeatures,
                    permissions = permissions,
                ),
            )
        } catch (error: Exception) {
            // A 2xx reply with an unreadable body ends here, and the underlying exception's
            // message is dropped.
            VehicleFeaturesResult.Error("Unable to read the vehicle features response.")
        }
    }
}
