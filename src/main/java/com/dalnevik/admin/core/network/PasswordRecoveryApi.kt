/*
 * Sends each password recovery step as a JSON POST and turns the HTTP outcome into a
 * RecoveryApiResult. Every public call builds its own payload and goes through post, which runs on
 * the IO dispatcher, so callers suspend instead of blocking. A 2xx status becomes Success carrying
 * the parsed body, and any other status becomes Error with a message taken from that body.
 * Connection failures become a fixed connection error. No state is kept between calls.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object PasswordRecoveryApi {
    suspend fun sendOtp(context: Context, email: String): RecoveryApiResult =
        post(context, "auth/password/forgot/", JSONObject().put("email", email))

    suspend fun verifyOtp(context: Context, email: String, otp: String): RecoveryApiResult =
        post(context, "auth/password/verify-otp/", JSONObject().put("email", email).put("otp", otp))

    suspend fun resendOtp(context: Context, email: String): RecoveryApiResult =
        post(context, "auth/password/resend-otp/", JSONObject().put("email", email))

    suspend fun resetPassword(
        context: Context,
        resetToken: String,
        newPassword: String,
        confirmPassword: String
    ): RecoveryApiResult =
        post(
            context,
            "auth/password/reset/",
            JSONObject()
                .put("reset_token", resetToken)
                .put("new_password", newPassword)
                .put("confirm_password", confirmPassword)
        )

    private suspend fun post(context: Context, endpoint: String, payload: JSONObject): RecoveryApiResult =
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // The endpoint is appended by plain concatenation, so the base URL must end with a
                // slash for paths like auth/password/forgot/ to resolve.
                connection = (URL(ApiConfig.getBaseUrl(context) + endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    // Redirects are not followed, so a 3xx status lands in the error branch.
                    instanceFollowRedirects = false
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in
                // Content-Type.
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
                val code = connection.responseCode
                // errorStream may be null, leaving body null, which then parses as an empty
                // object.
                val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                // An unparsable or missing body is treated as an empty JSON object
                val json = runCatching { JSONObject(body.orEmpty()) }.getOrDefault(JSONObject())
                if (code in 200..299) {
                    RecoveryApiResult.Success(json)
                } else {
                    // A 429 gets a fixed message whatever the body says.
                    val message = if (code == 429) {
                        "Too many requests. Please try again later."
                    } else {
                        extractError(json)
                    }
                    RecoveryApiResult.Error(message)
                }
            } catch (_: Exception) {
                RecoveryApiResult.Error("Unable to connect to Maple Autos. Check the development server and network connection.")
            } finally {
                // Runs on every path; connection stays null only if opening it threw.
                connection?.disconnect()
            }
        }

    /**
     * A non-blank detail wins. Otherwise the first element of the first non-empty array among the
     * keys below is used, so {"otp":["Invalid code"]} yields "Invalid code".
     */
    private fun extractError(json: JSONObject): String {
        val detail = json.optString("detail")
        if (detail.isNotBlank()) return detail
        // The return inside forEach exits extractError itself, so later keys are not checked once
        // one matches.
        listOf("email", "otp", "new_password", "reset_token").forEach { key ->
            json.optJSONArray(key)?.let { values -> if (values.length() > 0) return values.optString(0) }
        }
        return "The request could not be completed. Please try again."
    }
}
