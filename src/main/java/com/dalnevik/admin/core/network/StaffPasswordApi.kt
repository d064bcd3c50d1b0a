/*
 * Sends a POST with the new password, its confirmation and the admin password as a JSON body on
 * the IO dispatcher, then maps the HTTP status and JSON reply to Saved or Error. Non-2xx replies
 * are reduced to one readable message, and every failure except coroutine cancellation comes back
 * as an Error value, not an exception.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Changes a staff member's password. The Super Admin password is sent along with the new one
 * so the backend can authorize the change.
 */
object StaffPasswordApi {

    suspend fun setPassword(
        context: Context,
        accessToken: String,
        userId: Long,
        newPassword: String,
        confirmPassword: String,
        adminPassword: String,
    ): StaffPasswordResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // Trailing slashes are trimmed from the base URL so joining never produces a double
            // slash; user 7 gives a path ending in users/7/set-password/.
            connection = (
                URL(ApiConfig.getBaseUrl(context).trimEnd('/') + "/users/$userId/set-password/")
                    .openConnection() as HttpURLConnection
                ).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 12_000
                doOutput = true
                useCaches = false
                // A redirect is not followed, so a 3xx status falls into the error branch and
                // usually yields the generic HTTP message.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            val body = JSONObject()
                .put("new_password", newPassword)
                .put("confirm_password", confirmPassword)
                .put("admin_password", adminPassword)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Must be set before the output stream is opened; it sends the exact byte count
            // instead of chunking.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { output -> output.write(body) }

            val code = connection.responseCode
            val responseText = (
                if (code in 200..299) connection.inputStream else connection.errorStream
                )?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A missing or non-JSON body becomes an empty object, so the optString lookups below
            // return empty strings instead of throwing.
            val response = try { JSONObject(responseText.orEmpty()) } catch (_: Exception) { JSONObject() }

            if (code in 200..299) {
                StaffPasswordResult.Saved(response.optString("detail").ifBlank { "Password updated successfully." })
            } else {
                // Only the first field error is shown; blank messages fall back to "detail" or a generic text.
                val firstError = response.optJSONObject("errors")?.let { errors ->
                    val keys = errors.keys()
                    if (keys.hasNext()) {
                        when (val value = errors.opt(keys.next())) {
                            is JSONArray -> value.optString(0).takeIf { it.isNotBlank() }
                            is String -> value.takeIf { it.isNotBlank() }
                            else -> null
                        }
                    } else null
                }
                // Message precedence is the first field error, then a non-blank detail, then a
                // status-based text; for example, a 429 with an empty body gives the
                // too-many-attempts text.
                StaffPasswordResult.Error(
                    firstError
                        ?: response.optString("detail").ifBlank { null }
                        ?: when (code) {
                            401, 403 -> "Super Admin authorization is required."
                            429 -> "Too many attempts. Please try again later."
                            else -> "Unable to update the password (HTTP $code)."
                        }
                )
            }
        } catch (cancelled: java.util.concurrent.CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled caller is not
            // reported as a network error.
            throw cancelled
        } catch (_: Exception) {
            StaffPasswordResult.Error("Network error. Verify the connection before trying again.")
        } finally {
            connection?.disconnect()
        }
    }
}
