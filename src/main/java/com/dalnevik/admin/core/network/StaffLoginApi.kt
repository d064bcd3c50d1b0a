/*
 * Posts the staff username and password as JSON to the login endpoint on the IO dispatcher, then
 * maps the HTTP status and parsed body to a StaffLoginResult. Every failure, including connection
 * and parse errors, comes back as an Error with a user-facing message rather than an exception,
 * and the connection is closed on every path.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object StaffLoginApi {
    suspend fun login(context: Context, username: String, password: String): StaffLoginResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Redirects are not followed, so a 3xx reply falls to the else branch.
            conn = (URL(ApiConfig.getBaseUrl(context) + "auth/login/").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10000; readTimeout = 10000; doOutput = true; instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8"); setRequestProperty("Accept", "application/json")
            }
            // Only the username is trimmed; the password is sent as typed.
            val payload = JSONObject().put("username", username.trim()).put("password", password).toString()
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, leaving raw null and the body parsed as an empty object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A missing or malformed body is treated as an empty object
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrDefault(JSONObject())
            when (code) {
                HttpURLConnection.HTTP_OK -> {
                    val access = json.optString("access")
                    val refresh = json.optString("refresh")
                    val user = json.optJSONObject("user")
                    // optString gives an empty string for a missing key, so isBlank rejects absent
                    // and empty tokens alike.
                    if (access.isBlank() || refresh.isBlank() || user == null) {
                        StaffLoginResult.Error("Incomplete login response. Please try again.")
                    } else {
                        StaffLoginResult.Success(access, refresh, user.optString("name"), user.optString("role"))
                    }
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> StaffLoginResult.Error("Invalid username, password or account access.")
                // The server's detail text is shown when present, otherwise the fallback.
                HttpURLConnection.HTTP_FORBIDDEN -> StaffLoginResult.Error(json.optString("detail", "Your account requires additional verification."))
                429 -> StaffLoginResult.Error("Too many login attempts. Please try again later.")
                else -> StaffLoginResult.Error(json.optString("detail", "Unable to sign in. Please try again."))
            }
        } catch (_: Exception) {
            StaffLoginResult.Error("Unable to connect to Example Motors. Please check your network connection.")
        } finally {
            conn?.disconnect()
        }
    }
}
