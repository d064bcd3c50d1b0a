/*
 * Exchanges a refresh token for a new access token over HTTP and maps the outcome to a
 * MobileTokenRefreshResult. timeUntilExpiry separately reads a token's exp claim locally, with no
 * network call. refresh keeps no state between calls; each call opens and closes its own
 * connection.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Refreshes an access token with the refresh token, and tells apart a rejected
 * session from a failure to reach the server.
 */
object MobileTokenRefreshApi {

    /** Milliseconds until the JWT's `exp`, or 0 if it cannot be read. */
    fun timeUntilExpiry(token: String): Long {
        return try {
            val parts = token.split(".")
            // A JWT has three dot-separated parts; any other count gives 0, the same as an expired
            // token.
            if (parts.size != 3) return 0L
            // The middle part is the payload, encoded as URL-safe base64 without padding.
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // exp is in seconds, so it is scaled to milliseconds; a missing exp throws and yields
            // 0. Example: exp 1000 at now 999500 ms gives 1000000 − 999500 = 500 ms, and a past
            // exp is clamped to 0.
            val exp = JSONObject(String(payload, Charsets.UTF_8)).getLong("exp")
            ((exp * 1000L) - System.currentTimeMillis()).coerceAtLeast(0L)
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Switches to Dispatchers.IO because HttpURLConnection blocks, so callers may suspend from any
     * thread.
     */
    suspend fun refresh(context: Context, refreshToken: String): MobileTokenRefreshResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // All trailing slashes are trimmed so the joined path has exactly one slash before
            // auth.
            val base = ApiConfig.getBaseUrl(context).trimEnd('/')
            val url = URL("$base/auth/token/refresh/")
            val body = JSONObject().put("refresh", refreshToken).toString()
            val bytes = body.toByteArray(Charsets.UTF_8)

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 12_000
                doOutput = true
                useCaches = false
                // Redirects are not followed, so a 3xx status falls to the else branch as a
                // connection error.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setFixedLengthStreamingMode(bytes.size)
            }
            conn.outputStream.use { it.write(bytes) }

            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; orEmpty then yields an
            // empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            when (code) {
                200 -> {
                    // Malformed JSON throws here and is caught as a connection error, not an
                    // expired session.
                    val obj = JSONObject(raw)
                    val access = obj.optString("access")
                    // A blank or absent refresh becomes null in Success.
                    val newRefresh = obj.optString("refresh").takeIf { it.isNotBlank() }
                    // A 200 without an access token is reported as ConnectionError rather than
                    // SessionExpired.
                    if (access.isBlank()) {
                        MobileTokenRefreshResult.ConnectionError("The server returned an incomplete session response.")
                    } else {
                        MobileTokenRefreshResult.Success(access, newRefresh)
                    }
                }
                // Only these codes mean the refresh token was rejected and the user must sign in again.
                401, 403, 400 -> MobileTokenRefreshResult.SessionExpired
                else -> MobileTokenRefreshResult.ConnectionError("Unable to renew session (HTTP $code).")
            }
        } catch (_: Exception) {
            MobileTokenRefreshResult.ConnectionError("Unable to reach Harbor Motors. Checking connection...")
        } finally {
            // Runs on every path, including exceptions, so the connection is released after the
            // result is built.
            conn?.disconnect()
        }
    }
}
