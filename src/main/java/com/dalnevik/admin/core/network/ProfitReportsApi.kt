/*
 * Fetches profit report data with authenticated HTTP GET requests and turns every outcome into a
 * ProfitReportsApiResult. access and list only build a relative path, with a query string for
 * list. read does all network work on the IO dispatcher: it joins the path onto the configured
 * base URL, sends the bearer token, and maps the status code and JSON body to Success or Error.
 * Failures other than coroutine cancellation come back as Error, not as thrown exceptions.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProfitReportsApi {

    suspend fun access(context: Context, accessToken: String): ProfitReportsApiResult {
        return read(
            context = context,
            accessToken = accessToken,
            relativePath = "reports/profit/access/"
        )
    }

    suspend fun list(
        context: Context,
        accessToken: String,
        search: String = "",
        year: Int,
        month: Int?,
        fromDate: String = "",
        toDate: String = "",
        page: Int = 1
    ): ProfitReportsApiResult {
        // month null sends "month=" with an empty value, and a page below 1 is clamped, so page 0
        // becomes page=1.
        val query = mutableListOf(
            "page=${page.coerceAtLeast(1)}",
            "page_size=12",
            "year=$year",
            "month=${month?.toString().orEmpty()}"
        )

        // Blank filters are left out entirely, and search is trimmed before encoding.
        if (search.isNotBlank()) query += "search=${search.trim().encode()}"
        if (fromDate.isNotBlank()) query += "from_date=${fromDate.encode()}"
        if (toDate.isNotBlank()) query += "to_date=${toDate.encode()}"

        return read(
            context = context,
            accessToken = accessToken,
            relativePath = "reports/profit/?${query.joinToString("&")}"
        )
    }

    /**
     * Form encoding turns a space into "+" and "&" into %26, so a value cannot split the query
     * string.
     */
    private fun String.encode(): String {
        return URLEncoder.encode(this, "UTF-8")
    }

    private suspend fun read(
        context: Context,
        accessToken: String,
        relativePath: String
    ): ProfitReportsApiResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null

        try {
            // A blank token fails before any connection opens, and the catch below turns it into
            // an Error carrying this message.
            if (accessToken.isBlank()) {
                throw IllegalArgumentException("Your login session is unavailable.")
            }

            // Trimming trailing slashes keeps the join from producing a double slash before
            // relativePath.
            val baseUrl = ApiConfig.getBaseUrl(context).trimEnd('/')

            connection = (URL("$baseUrl/$relativePath").openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    useCaches = false
                    // Redirects are not followed, so a 3xx status falls through to the error
                    // branch.
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Accept", "application/json")
                }

            val statusCode = connection.responseCode

            val responseStream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null, which gives an empty body below.
                connection.errorStream
            }

            val rawBody = responseStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty()

            // An empty or non-object body becomes null instead of throwing.
            val body = runCatching { JSONObject(rawBody) }.getOrNull()

            if (statusCode in 200..299 && body != null) {
                return@withContext ProfitReportsApiResult.Success(body)
            }

            // A 2xx response whose body is not a JSON object is still reported as an error.
            if (statusCode in 200..299) {
                return@withContext ProfitReportsApiResult.Error(
                    message = "Invalid Profit Reports response from Django.",
                    statusCode = statusCode
                )
            }

            // The server's non-blank detail text takes precedence over the status-based fallback
            // messages.
            val message = body
                ?.optString("detail")
                ?.takeIf { it.isNotBlank() }
                ?: when (statusCode) {
                    401 -> "Your login session has expired. Sign in again."
                    403 -> "You do not have permission to view Profit Reports."
                    404 -> "Profit Reports API is not available on this server."
                    else -> "Unable to load Profit Reports (HTTP $statusCode)."
                }

            ProfitReportsApiResult.Error(
                message = message,
                statusCode = statusCode
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not swallowed as an Error.
            throw error
        } catch (error: Exception) {
            // This Error has no statusCode, which separates connection and setup failures from
            // HTTP errors.
            ProfitReportsApiResult.Error(
                message = error.message ?: "Unable to contact Acme Auto server."
            )
        } finally {
            // Runs on every path, including the early returns.
            connection?.disconnect()
        }
    }
}
