/*
 * Asks the server to revoke a refresh token by posting it to the logout endpoint, authorised by
 * the access token as a Bearer header. Returns true only for a 2xx reply; blank tokens, network
 * errors and other statuses give false.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

object StaffLogoutApi {
    suspend fun revokeRefresh(context: Context, accessToken: String, refreshToken: String): Boolean = withContext(Dispatchers.IO) {
        if (accessToken.isBlank() || refreshToken.isBlank()) return@withContext false
        var conn: HttpURLConnection? = null
        try {
            val body = JSONObject().put("refresh", refreshToken).toString().toByteArray(Charsets.UTF_8)
            conn = (URL(ApiConfig.getBaseUrl(context) + "auth/logout/").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                useCaches = false
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is encoded before connecting so its exact byte length can be declared
                // here.
                setFixedLengthStreamingMode(body.size)
            }
            conn.outputStream.use { it.write(body) }
            conn.responseCode in 200..299
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of receiving false.
            throw e
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
