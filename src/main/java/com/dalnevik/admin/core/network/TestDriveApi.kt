/*
 * Wraps the admin backend's test-drive enquiry and staff alert endpoints. Each public call builds
 * a relative path, plus a JSON body for POSTs, and hands it to request. request runs on the IO
 * dispatcher, joins the path to the base URL read from the context and sends the bearer token. It
 * turns the reply into a TestDriveApiResult: Success for a 2xx JSON object, Error otherwise. The
 * calls keep no state between them.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TestDriveApi {
    suspend fun list(
        context: Context,
        accessToken: String,
        page: Int = 1,
        query: String = "",
        status: String = "",
        date: String = ""
    ): TestDriveApiResult {
        // Page is clamped to at least 1, so page 0 or -3 sends page=1. Blank filters are left out,
        // and the query is trimmed before URL-encoding.
        val params = buildList {
            add("page=${page.coerceAtLeast(1)}")
            add("page_size=15")
            if (query.isNotBlank()) add("q=${encode(query.trim())}")
            if (status.isNotBlank()) add("status=${encode(status)}")
            if (date.isNotBlank()) add("date=${encode(date)}")
        }
        return request(context, accessToken, "enquiries/test-drives/?${params.joinToString("&")}")
    }

    suspend fun detail(context: Context, accessToken: String, enquiryId: Long): TestDriveApiResult =
        request(context, accessToken, "enquiries/test-drives/$enquiryId/")

    suspend fun quickStatus(context: Context, accessToken: String, enquiryId: Long, nextStatus: String): TestDriveApiResult =
        request(context, accessToken, "enquiries/test-drives/$enquiryId/status/", "POST", JSONObject().put("status", nextStatus))

    suspend fun save(context: Context, accessToken: String, enquiryId: Long, status: String, assignedTo: Long?, notes: String): TestDriveApiResult =
        request(context, accessToken, "enquiries/test-drives/$enquiryId/update/", "POST", JSONObject().apply {
            put("status", status)
            // A null assignee is sent as an empty string rather than left out, so assigned_to is
            // always in the payload.
            put("assigned_to", assignedTo ?: "")
            put("admin_notes", notes)
        })

    suspend fun delete(context: Context, accessToken: String, enquiryId: Long): TestDriveApiResult =
        request(context, accessToken, "enquiries/test-drives/$enquiryId/delete/", "POST", JSONObject().put("confirmation_id", enquiryId))

    suspend fun unreadAssignments(context: Context, accessToken: String): TestDriveApiResult =
        request(context, accessToken, "staff/alerts/")

    suspend fun markAssignmentRead(context: Context, accessToken: String, alertId: Long): TestDriveApiResult =
        request(context, accessToken, "staff/alerts/$alertId/read/", "POST", JSONObject())

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private suspend fun request(context: Context, accessToken: String, path: String, method: String = "GET", payload: JSONObject? = null): TestDriveApiResult =
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // Trailing slashes are stripped from the base URL so the join always has exactly
                // one slash before the path.
                val url = "${ApiConfig.getBaseUrl(context).trimEnd('/')}/$path"
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method; connectTimeout = 15_000; readTimeout = 15_000; useCaches = false
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Accept", "application/json")
                    if (method == "POST") {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                }
                if (method == "POST") {
                    // Every POST writes a body; a null payload goes out as an empty object.
                    connection.outputStream.use { it.write((payload ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                // errorStream can be null, so text is then null and the body parse below falls
                // back to an empty string.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                // Empty or non-object text becomes a null body instead of throwing.
                val body = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
                if (code !in 200..299) {
                    return@withContext TestDriveApiResult.Error(
                        when (code) {
                            401 -> "Your login session has expired."
                            403 -> "You do not have permission to access these enquiries."
                            404 -> "Test drive enquiry or API route not found."
                            409 -> "This enquiry changed. Refresh and retry."
                            else -> "Unable to complete the request (HTTP $code)."
                        }.let { body?.optString("detail")?.takeIf(String::isNotBlank) ?: it }, code
                    )
                }
                // A 2xx reply whose body is not a JSON object becomes an Error that carries the
                // success code.
                body?.let(TestDriveApiResult::Success) ?: TestDriveApiResult.Error("Invalid response from Django.", code)
            } catch (error: Exception) {
                // Connection, URL and I/O failures give an Error with no status code.
                TestDriveApiResult.Error(error.message ?: "Unable to contact the Django server.")
            } finally {
                // Runs on every path, including the early return for non-2xx codes.
                connection?.disconnect()
            }
        }
}
