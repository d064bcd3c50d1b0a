/*
 * Fetches the signed-in staff member's profile and car permissions from the auth/me/ endpoint with
 * a bearer token, on the IO dispatcher. A 200 response becomes a StaffProfile only when all four
 * permission keys are present. 401 and 403 become errors carrying the status code. Any other
 * status or exception becomes a message-only error.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object StaffProfileApi {
    suspend fun fetch(
        context: Context,
        accessToken: String
    ): StaffProfileResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL("${ApiConfig.getBaseUrl(context)}auth/me/")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                // With redirects off, a 3xx status falls through to the else branch below as a
                // generic error.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
            }

            val statusCode = connection.responseCode
            // Non-2xx bodies come from errorStream. Either stream can be null, and orEmpty turns
            // that into an empty body.
            val body = (if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            when (statusCode) {
                200 -> {
                    val json = JSONObject(body)
                    val permissions = json.optJSONObject("permissions")
                    val requiredKeys = listOf("view_cars", "add_cars", "edit_cars", "delete_cars")
                    // A key that is present but false still passes. Only a missing permissions
                    // object or key fails, so an omitted flag is reported as an error rather than
                    // read as false by optBoolean.
                    val hasCompletePermissions = permissions != null &&
                        requiredKeys.all { key -> permissions.has(key) }

                    if (!hasCompletePermissions) {
                        return@withContext StaffProfileResult.Error(
                            "Incomplete staff profile response."
                        )
                    }

                    StaffProfileResult.Success(
                        StaffProfile(
                            username = json.optString("username"),
                            name = json.optString("name"),
                            email = json.optString("email"),
                            role = json.optString("role"),
                            canViewCars = permissions.optBoolean("view_cars"),
                            canAddCars = permissions.optBoolean("add_cars"),
                            canEditCars = permissions.optBoolean("edit_cars"),
                            canDeleteCars = permissions.optBoolean("delete_cars")
                        )
                    )
                }
                // Only 401 and 403 set statusCode, so callers can tell an expired session or
                // refused account apart from other failures.
                401 -> StaffProfileResult.Error(
                    "Your authentication session is invalid or expired. Please sign in again.",
                    statusCode = statusCode
                )
                403 -> StaffProfileResult.Error(
                    "Your account cannot access the dashboard. Please contact the administrator.",
                    statusCode = statusCode
                )
                else -> StaffProfileResult.Error("Unable to verify staff access. Please try again.")
            }
        } catch (exception: Exception) {
            // Any exception, including a JSONException from a malformed 200 body, becomes this
            // generic error.
            StaffProfileResult.Error(
                "Unable to load the staff profile. Check the Django server and your network connection."
            )
        } finally {
            // Runs on every path, including the early return for incomplete permissions.
            connection?.disconnect()
        }
    }
}
