/*
 * Sends authenticated JSON requests to read the brand and model inventory and to change it,
 * turning every outcome into a BrandsModelsResult. load issues a GET and change a POST with a
 * built body. Both go through request, which runs on the IO dispatcher, reads the status and body,
 * and maps any thrown exception to Error.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BrandsModelsApi {
    suspend fun load(context: Context, accessToken: String): BrandsModelsResult =
        request(context, accessToken, "inventory/brands-models/", null)

    suspend fun change(
        context: Context,
        accessToken: String,
        kind: String,
        action: String,
        id: Long? = null,
        name: String = "",
        brandId: Long? = null,
    ): BrandsModelsResult = request(
        context,
        accessToken,
        "inventory/brands-models/action/",
        JSONObject().apply {
            put("kind", kind)
            put("action", action)
            if (id != null) put("id", id)
            // The name is sent only for add and edit; for models, a missing brandId is sent as an
            // explicit JSON null rather than left out.
            if (action == "add" || action == "edit") {
                put("name", name.trim())
                if (kind == "model") put("brand_id", brandId ?: JSONObject.NULL)
            }
        },
    )

    private suspend fun request(
        context: Context,
        accessToken: String,
        route: String,
        body: JSONObject?,
    ): BrandsModelsResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = ApiConfig.getBaseUrl(context).trimEnd('/') + "/" + route
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // A null body selects GET, so load never writes a request body; any body makes the
                // request a POST.
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // Non-2xx replies carry their body on errorStream, which can be null, hence the
            // null-safe read below.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            // An empty or non-JSON body becomes an empty object, so Success may hold {} and Error
            // falls back to the HTTP status message.
            val json = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
            // Error text: "detail", then "message", then a generic HTTP status message
            if (status in 200..299) BrandsModelsResult.Success(json)
            else BrandsModelsResult.Error(json.optString("detail").ifBlank { json.optString("message").ifBlank { "Request failed (HTTP $status)." } })
        } catch (_: Exception) {
            BrandsModelsResult.Error("Cannot connect to Example Autos. Check your connection and try again.")
        } finally {
            // Runs on success, error and exception alike; conn stays null only if building the URL
            // or opening the connection threw.
            conn?.disconnect()
        }
    }
}
