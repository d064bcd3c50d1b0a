/*
 * Loads a vehicle edit form from the inventory API and submits edited values back, with both calls
 * running on the IO dispatcher. load picks the new-car or existing-car form endpoint and parses
 * fields, choices, brands and models into a VehicleFormDefinition. If the form carries no stock
 * id, load makes a second request for it. save turns the editable fields into a JSON body and
 * posts it to the create or update endpoint. Both calls go through execute for the HTTP exchange
 * and through errorMessage for non-2xx bodies, and any exception becomes an Error result instead
 * of being thrown.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CarFormApi {
    /**
     * A null carId requests the blank form for a new car; otherwise the form is prefilled for that
     * car.
     */
    suspend fun load(context: Context, token: String, carId: Long?): VehicleFormLoadResult =
        withContext(Dispatchers.IO) {
            try {
                val baseUrl = ApiConfig.getBaseUrl(context).trimEnd(*charArrayOf())
                val endpoint = if (carId == null) "$baseUrl/inventory/cars/form/" else "$baseUrl/inventory/cars/$carId/form/"
                val (code, raw) = execute(endpoint, token, "GET")
                // A non-2xx response ends the load here, with the server's error body reduced to
                // one message.
                if (code !in 200..299) return@withContext VehicleFormLoadResult.Error(errorMessage(raw))
                val json = JSONObject(raw)
                // org.json's optString returns the text "null" for a JSON null, so that text is
                // treated like a missing or blank stock id.
                val rawStockId = json.optString("stock_id").takeUnless { it == "null" || it.isBlank() }
                // Without a stock id in the form, look it up on the car's detail endpoint.
                val stockId = rawStockId ?: if (carId != null) {
                    // runCatching means a failed detail lookup only leaves stockId empty and does
                    // not fail the whole load.
                    runCatching {
                        val (detailCode, detailRaw) = execute("$baseUrl/inventory/cars/$carId/", token, "GET")
                        if (detailCode in 200..299) JSONObject(detailRaw).optJSONObject("")?.optString("stock_id") else null
                    }.getOrNull().orEmpty()
                } else ""

                // getJSONArray throws when "fields", "brands" or "models" is absent, so a form
                // missing any of them ends in the catch as an Error.
                val fieldsJson = json.getJSONArray("fields")
                val fields = buildList {
                    for (index in 0 until fieldsJson.length()) {
                        val item = fieldsJson.getJSONObject(index)
                        val choicesJson = item.optJSONArray("choices")
                        val choices = buildList {
                            if (choicesJson != null) {
                                for (choiceIndex in 0 until choicesJson.length()) {
                                    val choice = choicesJson.getJSONObject(choiceIndex)
                                    add(VehicleFieldOption(choice.optString("value"), choice.optString("label")))
                                }
                            }
                        }
                        add(
                            VehicleFormField(
                                name = item.getString("name"),
                                label = item.optString("label"),
                                type = item.optString("type", "text"),
                                value = item.opt("value")?.takeIf { it != JSONObject.NULL }?.toString().orEmpty(),
                                editable = item.optBoolean("editable", true),
                                requiredForPublish = item.optBoolean("required_for_publish"),
                                choices = choices
                            )
                        )
                    }
                }

                val brandsJson = json.getJSONArray("brands")
                val brands = buildList {
                    for (index in 0 until brandsJson.length()) add(brandsJson.getString(index))
                }
                val modelsJson = json.getJSONArray("models")
                val models = buildList {
                    for (index in 0 until modelsJson.length()) {
                        val item = modelsJson.getJSONObject(index)
                        add(VehicleBrandModel(item.optString("brand"), item.optString("name")))
                    }
                }
                VehicleFormLoadResult.Success(
                    VehicleFormDefinition(
                        mode = json.optString("mode"),
                        carId = if (json.isNull("")) null else json.getLong(""),
                        fields = fields,
                        brands = brands,
                        models = models,
                        hasMainImage = if (json.isNull("has_main_image")) null else json.optBoolean("has_main_image"),
                        stockId = stockId
                    )
                )
            } catch (error: Exception) {
                VehicleFormLoadResult.Error(error.message ?: "Unable to load vehicle form.")
            }
        }

    suspend fun save(
        context: Context,
        token: String,
        carId: Long?,
        fields: List<VehicleFormField>,
        values: Map<String, String>,
        saveAction: String = "draft"
    ): VehicleSaveResult = withContext(Dispatchers.IO) {
        try {
            // An unknown action is rejected before any request is sent.
            if (saveAction !in setOf("draft", "publish")) {
                return@withContext VehicleSaveResult.Error("Invalid vehicle save action.")
            }
            val baseUrl = ApiConfig.getBaseUrl(context).trimEnd(*charArrayOf())
            val endpoint = if (carId == null) "$baseUrl/inventory/cars/create/" else "$baseUrl/inventory/cars/$carId/update/"
            val json = JSONObject()
            json.put("save_action", saveAction)
            // Non-editable fields are left out of the body entirely.
            fields.forEach { field ->
                if (field.editable) {
                    // An edited value overrides the value loaded with the form; fields the user
                    // never touched resend their loaded value.
                    val value = values[field.name] ?: field.value
                    when (field.type) {
                        "switch" -> json.put(field.name, value.equals("true", ignoreCase = true))
                        else -> {
                            if (field.name == "sold_at" && value.contains("")) {
                                json.put(field.name, value.substringBefore(""))
                            } else {
                                json.put(field.name, value)
                            }
                        }
                    }
                }
            }
            val (code, raw) = execute(endpoint, token, "POST", json)
            if (code !in 200..299) return@withContext VehicleSaveResult.Error(errorMessage(raw))
            val result = JSONObject(raw)
            // getLong throws if the response lacks the key, and the catch turns that into an Error
            // even though the save returned 2xx.
            VehicleSaveResult.Success(
                carId = result.getLong(""),
                stockId = result.optString("stock_id"),
                message = result.optString("message", "Vehicle saved successfully.")
            )
        } catch (error: Exception) {
            VehicleSaveResult.Error(error.message ?: "Unable to save vehicle.")
        }
    }

    /**
     * Returns the status code and the body text. Error responses are read from errorStream, which
     * can be null, and then the body is "".
     */
    private fun execute(endpoint: String, token: String, method: String, body: JSONObject? = null): Pair<Int, String> {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                useCaches = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            body?.let { payload ->
                connection.outputStream.use { out -> out.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return Pair(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
        } finally {
            // The connection is disconnected in finally, so it is released even when writing or
            // reading throws.
            connection.disconnect()
        }
    }

    /**
     * For {"errors":{"price":[{"message":"Required"}]}} this returns "price: Required". Without a
     * usable field error it falls back to "detail", and a body that is not JSON, such as "", gives
     * the generic text.
     */
    private fun errorMessage(raw: String): String {
        return try {
            val json = JSONObject(raw)
            val errors = json.optJSONObject("errors")
            if (errors != null) {
                errors.keys().forEach { field ->
                    val messages = errors.optJSONArray(field)
                    val message = messages?.optJSONObject(0)?.optString("message")
                    if (!message.isNullOrBlank()) return "$field: $message"
                }
            }
            json.optString("detail", "Unable to complete the request.")
        } catch (_: Exception) {
            "Unable to complete the request."
        }
    }
}
