/*
 * Fetches and updates a single staff account over the mobile admin API, turning HTTP replies into
 * UserEditApiResult values. loadUser and updateUser each check the token and id first. They then
 * call executeRequest on the IO dispatcher with GET or PUT, which opens an HttpURLConnection and
 * wraps the status code and parsed JSON body in ApiResponse. A 200 reply is read by parseUser,
 * plus parseRoles for loads, while any other status goes through parseError. Parsing failures and
 * other exceptions become Error results, but coroutine cancellation is rethrown.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object UserEditApi {
    private const val USERS_PATH = "/api/mobile/v1/users/"

    // Keeps only the protocol, host and port of the configured base URL and points it at the user endpoint.
    private fun buildUrl(context: Context, userId: Long): URL {
        val base = URL(ApiConfig.getBaseUrl(context) + "dashboard/summary/")
        // URL reports port -1 when the base has none, and this constructor then uses the
        // protocol's default port; for userId 42 the path becomes /api/mobile/v1/users/42/.
        return URL(base.protocol, base.host, base.port, "$USERS_PATH$userId/")
    }

    /**
     * Returns null when the key is absent, JSON null or only whitespace, so optional fields never
     * hold empty strings; present values come back trimmed.
     */
    private fun JSONObject.optionalString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Required fields use optString, optLong and optBoolean, so missing keys give empty strings, 0
     * or false instead of throwing; a missing id therefore reads as 0, which never matches the
     * positive userId the callers compare it with.
     */
    internal fun parseUser(data: JSONObject): MobileEditableStaffUser = MobileEditableStaffUser(
        id = data.optLong("id"),
        name = data.optString("name"),
        firstName = data.optString("first_name"),
        lastName = data.optString("last_name"),
        username = data.optString("username"),
        email = data.optString("email"),
        phone = data.optString("phone"),
        designation = data.optString("designation"),
        role = data.optString("role"),
        isActive = data.optBoolean("is_active"),
        profileImageUrl = data.optionalString("profile_image_url"),
        dateJoined = data.optionalString("date_joined"),
        lastLogin = data.optionalString("last_login"),
    )

    /**
     * A null array gives an empty list; entries are trimmed and blank ones dropped, so [" admin ",
     * " "] yields ["admin"].
     */
    internal fun parseRoles(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val role = array.optString(index).trim()
                if (role.isNotEmpty()) add(role)
            }
        }
    }

    internal fun buildPayload(form: MobileUserEditForm): JSONObject = JSONObject().apply {
        put("first_name", form.firstName.trim())
        put("last_name", form.lastName.trim())
        put("username", form.username.trim())
        put("email", form.email.trim().lowercase(Locale.ROOT))
        put("phone", form.phone.trim())
        put("designation", form.designation.trim())
        put("role", form.role.trim())
        put("is_active", form.isActive)
    }

    /**
     * Treats every key except detail and code as a field name; an array contributes its first
     * entry, a string is taken as is, and other types or blank text are skipped. For {"email":
     * ["Already used."], "detail": "x"} the map is {email=Already used.}, kept in the body's key
     * order.
     */
    private fun parseFieldErrors(body: JSONObject): Map<String, String> {
        val result = linkedMapOf<String, String>()
        body.keys().forEach { key ->
            if (key == "detail" || key == "code") return@forEach
            val message = when (val value = body.opt(key)) {
                is JSONArray -> value.optString(0)
                is String -> value
                else -> ""
            }.trim()
            if (message.isNotEmpty()) result[key] = message
        }
        return result
    }

    internal fun parseError(response: ApiResponse): UserEditApiResult.Error {
        val body = response.body
        val statusCode = response.statusCode
        val errors = parseFieldErrors(body)
        val detail = body.optString("detail").trim()
        // Order matters: the password-change code beats everything, 401 shows the session text
        // even when a detail exists, a detail beats field errors, and the 403/404/429 texts appear
        // only when the body had neither. A 400 with {"username": ["Taken."]} gives the message
        // "Taken." with that map attached.
        val message = when {
            body.optString("code") == "password_change_required" ->
                "Please change your temporary password before continuing."
            statusCode == 401 -> "Your session has expired. Please sign in again."
            detail.isNotEmpty() -> detail
            errors.isNotEmpty() -> errors.values.first()
            statusCode == 403 -> "You do not have permission to edit this staff account."
            statusCode == 404 -> "The selected staff account was not found."
            statusCode == 429 -> "Too many requests. Please try again later."
            else -> "Unable to process the request (HTTP $statusCode)."
        }
        return UserEditApiResult.Error(message, statusCode, errors)
    }

    internal fun executeRequest(
        context: Context,
        accessToken: String,
        userId: Long,
        method: String,
        payload: JSONObject? = null,
    ): ApiResponse {
        val connection = (buildUrl(context, userId).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            // Redirects are not followed, so a 3xx comes back as its status and ends up in
            // parseError.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            // Only PUT enables output and sets a JSON content type; GET sends no body.
            if (method == "PUT") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
        }

        return try {
            if (method == "PUT" && payload != null) {
                connection.outputStream.use { stream -> stream.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }

            // Reading responseCode sends the request and waits for the reply, bounded by the
            // timeouts set above.
            val statusCode = connection.responseCode
            // Success codes read inputStream and others errorStream, which can be null when the
            // server sent no body; that null becomes an empty string.
            val responseText = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // An empty or non-JSON body becomes an empty object, so parseError falls back to the
            // status-based messages.
            val body = try {
                JSONObject(responseText)
            } catch (_: JSONException) {
                JSONObject()
            }

            ApiResponse(statusCode, body)
        } finally {
            // Runs whether the request succeeded or threw; exceptions still reach the caller's
            // catch blocks.
            connection.disconnect()
        }
    }

    suspend fun loadUser(
        context: Context,
        accessToken: String,
        userId: Long,
    ): UserEditApiResult = withContext(Dispatchers.IO) {
        try {
            // These checks happen before any network call; the blank-token result carries 401 so
            // it reads like an expired session.
            if (accessToken.isBlank()) return@withContext UserEditApiResult.Error("Please sign in again.", statusCode = 401)
            if (userId <= 0L) return@withContext UserEditApiResult.Error("Invalid staff account.")

            val response = executeRequest(context, accessToken, userId, "GET")
            // Only exactly 200 counts as success; a 204 with no body gives "Unable to process the
            // request (HTTP 204)."
            if (response.statusCode != 200) return@withContext parseError(response)

            val userJson = response.body.optJSONObject("user")
                ?: throw JSONException("Missing staff account details.")
            val user = parseUser(userJson)
            // Throwing JSONException routes an unexpected or missing id to the invalid-details
            // message below.
            if (user.id != userId) throw JSONException("Staff account ID mismatch.")

            UserEditApiResult.Loaded(
                user = user,
                roles = parseRoles(response.body.optJSONArray("roles")),
                canAssignAdmin = response.body.optBoolean("can_assign_admin", false),
            )
        } catch (error: CancellationException) {
            // Cancellation must be rethrown before the generic Exception catch, or a cancelled
            // coroutine would be turned into an Error result.
            throw error
        } catch (_: JSONException) {
            UserEditApiResult.Error("Invalid account details received from the server.")
        } catch (_: Exception) {
            // Covers I/O failures, timeouts and a malformed base URL.
            UserEditApiResult.Error("Unable to load this staff account. Check your connection and try again.")
        }
    }

    suspend fun updateUser(
        context: Context,
        accessToken: String,
        userId: Long,
        form: MobileUserEditForm,
    ): UserEditApiResult = withContext(Dispatchers.IO) {
        try {
            if (accessToken.isBlank()) return@withContext UserEditApiResult.Error("Please sign in again.", statusCode = 401)
            if (userId <= 0L) return@withContext UserEditApiResult.Error("Invalid staff account.")

            val response = executeRequest(context, accessToken, userId, "PUT", buildPayload(form))
            if (response.statusCode != 200) return@withContext parseError(response)

            val userJson = response.body.optJSONObject("user")
                ?: throw JSONException("Missing updated account details.")
            val user = parseUser(userJson)
            if (user.id != userId) throw JSONException("Updated account ID mismatch.")

            UserEditApiResult.Saved(
                user = user,
                message = response.body.optString("detail", "Staff account updated successfully."),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: JSONException) {
            // The wording points to the Users list because the PUT may already have been applied
            // even though its confirmation could not be read.
            UserEditApiResult.Error(
                "Invalid update confirmation received from the server. Please check the Users list before retrying.",
            )
        } catch (_: Exception) {
            UserEditApiResult.Error(
                "Unable to confirm the update. Check the Users list before trying again.",
            )
        }
    }

    /**
     * Pairs the HTTP status with the parsed body, which is an empty JSONObject when the reply was
     * empty or not JSON.
     */
    internal data class ApiResponse(
        val statusCode: Int,
        val body: JSONObject,
    )
}
