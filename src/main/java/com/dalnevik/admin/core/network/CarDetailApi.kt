/*
 * Sends requests to a vehicle inventory HTTP API on the IO dispatcher. load fetches one car
 * together with its permissions. unpublish asks the server to move a car back to draft, and
 * deleteVehicle removes a car once its stock ID is confirmed. Each call builds its URL from
 * ApiConfig's base URL and opens its own HttpURLConnection with a bearer token and 15-second
 * timeouts. It reads the body through readBody and turns non-2xx codes into an Error whose text
 * comes from serverMessage or a per-code fallback. Each connection is disconnected in finally, and
 * thrown exceptions are returned as Error values instead of propagating.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no state; every call creates and owns its own connection, so concurrent calls share
 * nothing.
 */
object CarDetailApi {

    /**
     * Returns Success with two JSON objects taken from a 2xx body, or Error with the HTTP status
     * when the server refuses. Network and JSON parsing exceptions become an Error built only from
     * the exception message.
     */
    suspend fun load(
        context: Context,
        accessToken: String,
        carId: Long
    ): CarDetailResult = withContext(Dispatchers.IO) {
        // Declared outside try so finally can disconnect it; it stays null if building the URL or
        // opening the connection throws.
        var connection: HttpURLConnection? = null

        try {
            // trimEnd keeps a single slash, e.g. a base ending in "/api/" with carId 42 gives
            // "/api/inventory/cars/42/".
            val endpoint =
                ApiConfig.getBaseUrl(context).trimEnd('/') +
                        "/inventory/cars/$carId/"

            connection =
                (URL(endpoint).openConnection() as HttpURLConnection).apply {

                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 15_000

                    setRequestProperty(
                        "Authorization",
                        "Bearer $accessToken"
                    )

                    setRequestProperty(
                        "Accept",
                        "application/json"
                    )

                    useCaches = false
                }

            // Reading responseCode sends the request and waits for the status, which readBody
            // needs to choose between the success and error streams.
            val responseCode = connection.responseCode

            val body =
                readBody(
                    connection,
                    responseCode
                )

            if (responseCode !in 200..299) {

                // Text from the server wins; the per-code wording is used only when serverMessage
                // returns blank, e.g. a 404 with a non-JSON body yields "Vehicle not found."
                val message =
                    serverMessage(body)
                        .ifBlank {
                            when (responseCode) {

                                401 ->
                                    "Your login session has expired."

                                403 ->
                                    "You do not have permission to view this vehicle."

                                404 ->
                                    "Vehicle not found."

                                else ->
                                    "Unable to load vehicle details."
                            }
                        }

                return@withContext CarDetailResult.Error(
                    message = message,
                    statusCode = responseCode
                )
            }

            // A body that is not a JSON object throws here and is reported by the catch below as
            // an Error.
            val root = JSONObject(body)

            // getJSONObject throws if "permissions" is missing or not an object, so such a 2xx
            // reply still ends as an Error.
            CarDetailResult.Success(
                car =
                    root.getJSONObject(
                        ""
                    ),

                permissions =
                    root.getJSONObject(
                        "permissions"
                    )
            )

        } catch (e: Exception) {

            // No statusCode is passed here, unlike the HTTP refusal branch above.
            CarDetailResult.Error(
                message =
                    e.message
                        ?: "Unable to connect to the vehicle server."
            )

        } finally {

            // Runs on every path, including the early return for non-2xx codes.
            connection?.disconnect()
        }
    }

    /**
     * Posts {"action":"draft"} to the publishing endpoint. It returns Success only when the reply
     * itself confirms the draft state, not merely when the status is 2xx.
     */
    suspend fun unpublish(
        context: Context,
        accessToken: String,
        carId: Long
    ): CarUnpublishResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null

        try {
            val endpoint =
                ApiConfig.getBaseUrl(context).trimEnd('/') +
                        "/inventory/cars/$carId/publishing/"

            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                useCaches = false
                // Required to obtain outputStream for the request body; it must be set before the
                // connection is made.
                doOutput = true
            }

            val requestPayload =
                JSONObject()
                    .put("action", "draft")
                    .toString()

            // The body has to be written before responseCode is read, because reading the code
            // completes the request; use closes the stream afterwards.
            connection.outputStream.use { output ->
                output.write(requestPayload.toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            val body = readBody(connection, responseCode)

            if (responseCode !in 200..299) {
                val message =
                    serverMessage(body).ifBlank {
                        when (responseCode) {
                            401 -> "Your login session has expired."
                            403 -> "You do not have permission to unpublish this vehicle."
                            404 -> "Vehicle not found."
                            405 -> "Vehicle publishing is not enabled on the server."
                            else -> "Unable to unpublish vehicle."
                        }
                    }

                return@withContext CarUnpublishResult.Error(
                    message = message,
                    statusCode = responseCode
                )
            }

            val root = JSONObject(body)

            // The server must explicitly report the draft state before the change is accepted.
            val confirmedDraft =
                root.optBoolean("success", false) &&
                        root.optString("publish_status") == "draft" &&
                        root.has("is_published") &&
                        root.optBoolean("is_published", true) == false

            // has() together with a default of true means a reply lacking is_published fails, e.g.
            // {"success":true,"publish_status":"draft"} alone gives this Error despite a 2xx
            // status.
            if (!confirmedDraft) {
                return@withContext CarUnpublishResult.Error(
                    "The server did not confirm the vehicle is unpublished. Refresh and verify its status."
                )
            }

            // The returned car object is built locally: only stock_id is copied from the reply,
            // and the status fields are set to the confirmed draft values.
            CarUnpublishResult.Success(
                message = root.optString("message")
                    .ifBlank { "Vehicle unpublished successfully." },
                car = JSONObject().apply {
                    put("stock_id", root.optString("stock_id"))
                    put("publish_status", "draft")
                    put("is_published", false)
                }
            )
        } catch (exception: Exception) {
            CarUnpublishResult.Error(
                message = exception.message
                    ?: "Unable to connect to the vehicle server."
            )
        } finally {
            connection?.disconnect()
        }
    }


    /**
     * Posts the user-typed stock ID to the delete endpoint and reports Success only when the
     * server echoes that same ID with success true.
     */
    suspend fun deleteVehicle(
        context: Context,
        accessToken: String,
        carId: Long,
        confirmationStockId: String
    ): CarDeleteResult = withContext(Dispatchers.IO) {
        // Checked before any network work, so a blank confirmation never reaches the server.
        if (confirmationStockId.isBlank()) {
            return@withContext CarDeleteResult.Error(
                "Enter the exact Stock ID to confirm deletion."
            )
        }

        var connection: HttpURLConnection? = null
        try {
            val endpoint = ApiConfig.getBaseUrl(context).trimEnd('/') + "/inventory/cars/" + carId + "/delete/"
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                useCaches = false
                doOutput = true
            }

            val requestPayload = JSONObject()
                .put(
                    "confirmation_stock_id",
                    confirmationStockId
                )
                .toString()

            connection.outputStream.use { output ->
                output.write(requestPayload.toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            val body = readBody(connection, responseCode)

            if (responseCode !in 200..299) {
                val message = serverMessage(body).ifBlank {
                    when (responseCode) {
                        // Unlike the other two calls, 400 is given its own fallback text because
                        // it is read as a confirmation mismatch.
                        400 -> "Stock ID confirmation did not match."
                        401 -> "Your login session has expired."
                        403 -> "You do not have permission to delete vehicles."
                        404 -> "Vehicle not found."
                        405 -> "Vehicle deletion is not enabled on the server."
                        else -> "Unable to delete vehicle."
                    }
                }
                return@withContext CarDeleteResult.Error(message, responseCode)
            }

            val root = JSONObject(body)
            val serverStockId = root.optString("stock_id", "")
            // The comparison is exact and case-sensitive, e.g. typed "ab12" against a returned
            // "AB12" yields this Error even though the status was 2xx.
            if (!root.optBoolean("success", false) || serverStockId != confirmationStockId) {
                return@withContext CarDeleteResult.Error(
                    "The server did not confirm deletion. Refresh inventory before trying again."
                )
            }

            CarDeleteResult.Success(
                message = root.optString("message")
                    .ifBlank { "Vehicle deleted successfully." },
                stockId = serverStockId
            )
        } catch (exception: Exception) {
            // Without a status code, the caller cannot tell from this result whether the server
            // handled the request before the failure, which the wording reflects.
            CarDeleteResult.Error(
                exception.message
                    ?: "Unable to contact the vehicle server. Check inventory before retrying."
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Picks inputStream for 2xx and errorStream otherwise. errorStream can be null, which orEmpty
     * turns into an empty string instead of throwing.
     */
    private fun readBody(
        connection: HttpURLConnection,
        responseCode: Int
    ): String {
        val stream =
            if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

        return stream
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
    }

    /**
     * Prefers the "detail" field and then "error". runCatching turns a non-JSON body into "" so
     * callers fall back to their per-code text.
     */
    private fun serverMessage(
        responseBody: String
    ): String {
        return runCatching {
            val json =
                JSONObject(responseBody)

            json.optString("detail")
                .ifBlank {
                    json.optString("error")
                }

        }.getOrDefault("")
    }
}
