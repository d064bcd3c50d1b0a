/*
 * Fetches a filtered, paginated list of staff users and deletes a single staff user through the
 * mobile users endpoints, running each call on the IO dispatcher. For listing, buildUrl makes the
 * request URL, loadUsers sends an authenticated GET, and parseResponse turns the JSON body into
 * MobileUsersData. Non-200 statuses, bad JSON and connection failures all become
 * UsersApiResult.Error values. deleteUser uses the same connection setup with a DELETE request and
 * maps its own statuses. Each call opens and disconnects its own connection, and the two calls
 * share no state beyond USERS_PATH.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Connector for the mobile users API.
 * Only bearer access tokens are sent and redirects are never followed.
 */
object UsersApi {
    /**
     * Parses the configured base URL but keeps only its protocol, host and port, so any path on it
     * is replaced by USERS_PATH plus the query string. For example, search " ana ", role "",
     * status "active" and page 0 give "/api/mobile/v1/users/?page=1&q=ana&status=active".
     */
    internal fun buildUrl(
        context: Context,
        search: String,
        role: String,
        status: String,
        page: Int,
    ): URL = URL(ApiConfig.getBaseUrl(context) + "dashboard/summary/").let { baseUrl ->
        val query = mutableListOf("page=${page.coerceAtLeast(1)}")
        // Trims first, then cuts to 100 characters, so a search made only of spaces adds no q
        // parameter; URLEncoder form-encodes spaces as '+'.
        search.trim().take(100).takeIf(String::isNotBlank)?.let {
            query += "q=${URLEncoder.encode(it, "UTF-8")}"
        }
        role.trim().takeIf(String::isNotBlank)?.let {
            query += "role=${URLEncoder.encode(it, "UTF-8")}"
        }
        status.trim().takeIf(String::isNotBlank)?.let {
            query += "status=${URLEncoder.encode(it, "UTF-8")}"
        }

        // When the base URL has no explicit port, its port is -1, and the URL constructor then
        // uses the scheme's default port.
        URL(
            baseUrl.protocol,
            baseUrl.host,
            baseUrl.port,
            USERS_PATH + "?" + query.joinToString("&"),
        )
    }

    /**
     * Checks isNull before optString, so a key holding JSON null yields "" rather than going
     * through optString.
     */
    private fun JSONObject.safeString(key: String): String =
        if (!has(key) || isNull(key)) {
            ""
        } else {
            optString(key).trim()
        }

    /**
     * Collapses missing, null and blank values to null.
     */
    private fun JSONObject.optionalString(key: String): String? =
        safeString(key).takeIf { it.isNotBlank() }

    /**
     * Missing numbers and booleans default through opt* calls, so an absent id becomes 0 and
     * absent flags become false.
     */
    private fun parseUser(data: JSONObject): MobileUser =
        MobileUser(
            id = data.optLong("id"),
            name = data.safeString("name"),
            firstName = data.safeString("first_name"),
            lastName = data.safeString("last_name"),
            username = data.safeString("username"),
            email = data.safeString("email"),
            phone = data.safeString("phone"),
            designation = data.safeString("designation"),
            profileImageUrl = data.optionalString("profile_image_url"),
            role = data.safeString("role"),
            isActive = data.optBoolean("is_active"),
            lastLogin = data.optionalString("last_login"),
            dateJoined = data.safeString("date_joined"),
            canEdit = data.optBoolean("can_edit"),
            canManagePermissions = data.optBoolean("can_manage_permissions"),
            canDelete = data.optBoolean("can_delete"),
        )

    /**
     * The stats, results and pagination keys are required; when one is missing, the JSONException
     * thrown here becomes the invalid-response error in loadUsers. Missing permissions and roles
     * fall back to empty values.
     */
    internal fun parseResponse(response: JSONObject): MobileUsersData {
        val stats = response.optJSONObject("stats") ?: throw JSONException("Missing users statistics.")
        val results = response.optJSONArray("results") ?: throw JSONException("Missing users records.")
        val pagination = response.optJSONObject("pagination") ?: throw JSONException("Missing users pagination.")
        val permissions = response.optJSONObject("permissions") ?: JSONObject()
        val roles = response.optJSONArray("roles") ?: JSONArray()

        return MobileUsersData(
            stats = MobileUsersStats(
                total = stats.optInt("total"),
                active = stats.optInt("active"),
                inactive = stats.optInt("inactive"),
            ),
            users = buildList {
                // Entries that are not JSON objects are skipped silently, so users can be shorter
                // than results.
                for (index in 0 until results.length()) {
                    results.optJSONObject(index)?.let { add(parseUser(it)) }
                }
            },
            pagination = MobileUsersPagination(
                page = pagination.optInt("page", 1),
                pages = pagination.optInt("pages", 1),
                totalFiltered = pagination.optInt("total_filtered"),
                pageSize = pagination.optInt("page_size", 20),
                hasNext = pagination.optBoolean("has_next"),
                hasPrevious = pagination.optBoolean("has_previous"),
            ),
            permissions = MobileUsersPermissions(
                canAdd = permissions.optBoolean("can_add"),
                canAssignAdmin = permissions.optBoolean("can_assign_admin"),
            ),
            roles = buildList {
                for (index in 0 until roles.length()) {
                    // Roles are trimmed and blanks are dropped; order and duplicates are kept.
                    roles.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
                }
            },
        )
    }

    /**
     * Order of steps: token check, open the connection, read the status, read the body from the
     * success or error stream, parse it leniently, then map the status.
     */
    suspend fun loadUsers(
        context: Context,
        accessToken: String,
        search: String = "",
        role: String = "",
        status: String = "",
        page: Int = 1,
    ): UsersApiResult = withContext(Dispatchers.IO) {
        // A blank token returns a synthetic 401 without touching the network.
        if (accessToken.isBlank()) {
            return@withContext UsersApiResult.Error(
                message = "Please sign in again.",
                statusCode = 401,
            )
        }

        var connection: HttpURLConnection? = null

        try {
            connection = (buildUrl(context, search, role, status, page)
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 20_000
                // With redirects off, a 3xx response reaches the else branch as an error.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }

            val statusCode = connection.responseCode
            // errorStream can be null. A null body becomes "", which fails to parse and ends up as
            // an empty object.
            val body = (if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { reader -> reader.readText() }

            // Falling back to an empty object lets the status mapping still run. For a 200
            // response, that empty object makes parseResponse throw, which is caught below.
            val json = try {
                JSONObject(body.orEmpty())
            } catch (e: JSONException) {
                JSONObject()
            }

            when (statusCode) {
                HttpURLConnection.HTTP_OK -> {
                    val data = parseResponse(json)
                    UsersApiResult.Success(data)
                }

                HttpURLConnection.HTTP_UNAUTHORIZED -> UsersApiResult.Error(
                    message = "Your session has expired. Please sign in again.",
                    statusCode = statusCode,
                )

                HttpURLConnection.HTTP_FORBIDDEN -> UsersApiResult.Error(
                    message = "You do not have permission to view staff users.",
                    statusCode = statusCode,
                )

                // HttpURLConnection has no named constant for 429.
                429 -> UsersApiResult.Error(
                    message = "Too many requests. Please try again later.",
                    statusCode = statusCode,
                )

                else -> UsersApiResult.Error(
                    message = json.optString("detail").ifBlank { "Unable to load users (HTTP $statusCode)." },
                    statusCode = statusCode,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of turning into an error
            // result; this catch must stay ahead of the generic Exception catch.
            throw e
        } catch (e: JSONException) {
            UsersApiResult.Error("Invalid response received from the Northwind Autos server.")
        } catch (e: Exception) {
            UsersApiResult.Error(
                "Unable to connect to Northwind Autos. Check your internet connection and try again."
            )
        } finally {
            // Runs on every path; connection is still null if building the URL or opening it
            // failed.
            connection?.disconnect()
        }
    }

    /**
     * Calls the backend delete endpoint for the given staff user.
     */
    suspend fun deleteUser(
        context: Context,
        accessToken: String,
        userId: Long,
    ): DeleteUserApiResult = withContext(Dispatchers.IO) {
        // The token check runs before the id check; neither one makes a network call.
        if (accessToken.isBlank()) {
            return@withContext DeleteUserApiResult.Error("Please sign in again.")
        }
        // Ids of zero or below are rejected locally.
        if (userId <= 0L) {
            return@withContext DeleteUserApiResult.Error("Invalid staff account.")
        }

        var connection: HttpURLConnection? = null
        try {
            // As in buildUrl, only the scheme, host and port of the base are used. The Long id
            // goes straight into the path without encoding.
            val baseUrl = URL(ApiConfig.getBaseUrl(context) + "dashboard/summary/")
            val deleteUrl = URL(
                baseUrl.protocol,
                baseUrl.host,
                baseUrl.port,
                "/api/mobile/v1/users/$userId/delete/",
            )
            connection = (deleteUrl.openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }

            val statusCode = connection.responseCode
            // The error body is read so that a server "detail" message can be shown for non-2xx
            // statuses.
            val body = (if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() }

            // Any 2xx status counts as success, and the body is ignored.
            when (statusCode) {
                in 200..299 -> DeleteUserApiResult.Success
                401 -> DeleteUserApiResult.Error("Your session has expired. Please sign in again.")
                // Uses the server's detail when the body parses and detail is not blank; otherwise
                // it falls back to the fixed message.
                403 -> DeleteUserApiResult.Error(
                    body?.let {
                        try { JSONObject(it).optString("detail").trim() } catch (e: JSONException) { "" }
                    }.orEmpty().ifBlank { "You do not have permission to delete this user." },
                )
                404 -> DeleteUserApiResult.Error("The selected staff account was not found.")
                429 -> DeleteUserApiResult.Error("Too many requests. Please try again later.")
                else -> {
                    // JSON errors are caught right here, so a bad error body never reaches the
                    // outer catch and simply yields the generic HTTP message.
                    val detail = body?.let {
                        try { JSONObject(it).optString("detail").trim() } catch (e: JSONException) { "" }
                    }.orEmpty()
                    DeleteUserApiResult.Error(
                        detail.ifBlank { "Unable to delete user (HTTP $statusCode)." },
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Catches I/O and URL failures, including a malformed configured base URL.
            DeleteUserApiResult.Error("Unable to connect to Northwind Autos. Please try again.")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Path used by buildUrl for list requests.
     */
    private const val USERS_PATH = "/api/mobile/v1/users/"
}
