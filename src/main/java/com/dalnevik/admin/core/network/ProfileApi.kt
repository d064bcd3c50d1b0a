/*
 * Wraps the staff profile endpoints of the mobile API in suspend calls that each return a
 * MobileProfileResult instead of throwing. Every public function builds its path, method and
 * optional JSON body or image and passes them to request. request opens an HttpURLConnection on
 * the IO dispatcher, writes either a JSON body or a multipart image, and reads the reply. A 2xx
 * reply becomes Success with any parsed profile. Other status codes and local failures become
 * Error with a message ready for the user.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ProfileApi {
    private const val MAX_IMAGE_BYTES = 3 * 1024 * 1024

    // Only the scheme, host and port of the configured base URL are kept.
    private fun endpoint(
        context: Context,
        path: String,
    ): URL {
        val base = URL(ApiConfig.getBaseUrl(context) + "dashboard/summary/")
        return URL(
            base.protocol,
            base.host,
            base.port,
            "/api/mobile/v1/$path",
        )
    }

    /**
     * Absent keys, JSON null and whitespace-only text all map to null. For example, "  " returns
     * null and " a " returns "a".
     */
    private fun JSONObject.optionalString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Missing keys fall back to the opt defaults of "", 0 and false. Only lastLogin and
     * profileImageUrl can be null.
     */
    private fun parseProfile(data: JSONObject) =
        MobileStaffProfile(
            id = data.optLong("id"),
            firstName = data.optString("first_name"),
            lastName = data.optString("last_name"),
            name = data.optString("name"),
            username = data.optString("username"),
            email = data.optString("email"),
            phone = data.optString("phone"),
            designation = data.optString("designation"),
            role = data.optString("role"),
            isActive = data.optBoolean("is_active"),
            lastLogin = data.optionalString("last_login"),
            dateJoined = data.optString("date_joined"),
            profileImageUrl = data.optionalString("profile_image_url"),
        )

    /**
     * The map keeps the server's key order, because request uses its first entry as a fallback
     * message. An array value is joined with spaces, so ["Too short.", "Too common."] becomes "Too
     * short. Too common.".
     */
    private fun parseFieldErrors(response: JSONObject): Map<String, String> {
        val errors = response.optJSONObject("errors") ?: return emptyMap()
        val result = linkedMapOf<String, String>()
        errors.keys().forEach { key ->
            val value = errors.opt(key)
            result[key] =
                when (value) {
                    is String -> value
                    is JSONArray -> (0 until value.length()).map { value.optString(it) }.joinToString(" ")
                    else -> value?.toString().orEmpty()
                }
        }
        return result
    }

    /**
     * Returns the file extension and the bytes. Every failure throws IllegalArgumentException with
     * a user-facing message, and request returns that message as an Error.
     */
    private fun readProfileImage(
        context: Context,
        uri: Uri,
    ): Pair<String, ByteArray> {
        // The type comes from the content resolver, not the file name. An unknown or null type is
        // rejected.
        val contentType = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT)
        val extension =
            when (contentType) {
                "image/jpeg", "image/jpg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> throw IllegalArgumentException("Please select a JPG, PNG or WEBP image.")
            }

        val output = ByteArrayOutputStream()
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            var count: Int
            while (input.read(buffer).also { count = it } != -1) {
                total += count
                // The running total is checked before the chunk is kept, so the read stops once
                // the limit of 3,145,728 bytes is passed. A file of exactly that size is accepted.
                if (total > MAX_IMAGE_BYTES) {
                    throw IllegalArgumentException("Profile image must not exceed 3 MB.")
                }
                output.write(buffer, 0, count)
            }
        } ?: throw IllegalArgumentException("Unable to read the selected image.")

        if (output.size() == 0) {
            throw IllegalArgumentException("The selected image is empty.")
        }
        return extension to output.toByteArray()
    }

    /**
     * Each public caller passes at most one of body and photoUri, so only one payload is written
     * per request.
     */
    private suspend fun request(
        context: Context,
        accessToken: String,
        path: String,
        method: String,
        body: JSONObject? = null,
        photoUri: Uri? = null,
    ): MobileProfileResult =
        withContext(Dispatchers.IO) {
            // A blank token returns a 401 Error without opening a connection.
            if (accessToken.isBlank()) {
                return@withContext MobileProfileResult.Error("Please sign in again.", 401)
            }
            var connection: HttpURLConnection? = null
            try {
                connection = (endpoint(context, path).openConnection() as HttpURLConnection)
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                // Redirects are not followed, so a 3xx reply goes through the error branch below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cache-Control", "no-store")

                if (body != null) {
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8",
                    )
                    connection.doOutput = true
                    connection.outputStream.use { stream ->
                        stream.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                if (photoUri != null) {
                    // The image is read only after the connection is configured. A read failure
                    // throws before any body is sent, and finally still disconnects.
                    val (extension, bytes) = readProfileImage(context, photoUri)
                    // A random suffix keeps the boundary from appearing inside the image bytes.
                    val boundary = "NorthwindMotors${UUID.randomUUID().toString().replace("-", "")}"
                    connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data; boundary=$boundary",
                    )
                    connection.doOutput = true
                    // Maps the extension back to a canonical MIME type, so an "image/jpg" source
                    // is sent as "image/jpeg".
                    val contentType =
                        when (extension) {
                            "jpg" -> "image/jpeg"
                            "png" -> "image/png"
                            else -> "image/webp"
                        }
                    // Writes a single part named profile_image, then the closing delimiter with
                    // its trailing "--".
                    connection.outputStream.use { output ->
                        output.write(
                            (
                                "--$boundary\r\n" +
                                    "Content-Disposition: form-data; name=\"profile_image\"; " +
                                    "filename=\"staff-profile.$extension\"\r\n" +
                                    "Content-Type: $contentType\r\n\r\n"
                            ).toByteArray(Charsets.UTF_8),
                        )
                        output.write(bytes)
                        output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    }
                }

                // Reading the status code completes the request and waits for the reply headers.
                val statusCode = connection.responseCode
                // errorStream can be null when the server sends no body, which leaves text null.
                val text =
                    (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                        ?.bufferedReader()
                        ?.use(BufferedReader::readText)
                // An empty or non-JSON body becomes an empty object, so the opt lookups below
                // return their defaults.
                val json =
                    try {
                        JSONObject(text.orEmpty())
                    } catch (error: Exception) {
                        JSONObject()
                    }

                if (statusCode in 200..299) {
                    // Accepts a profile nested under "profile" or a bare profile object with a
                    // "username" key. A reply with neither, such as a plain detail message, gives
                    // a Success with a null profile.
                    val profileObject =
                        json.optJSONObject("profile")
                            ?: json.takeIf { it.has("username") }
                    return@withContext MobileProfileResult.Success(
                        profile = profileObject?.let(::parseProfile),
                        message = json.optString("detail", "Request completed successfully."),
                        reauthRequired = json.optBoolean("reauth_required", false),
                    )
                }

                val errors = parseFieldErrors(json)
                // For 401, 403 and 429 the server text is ignored. Otherwise the message is
                // detail, then the first field error such as "email: Enter a valid email.", then,
                // for example, "Request failed (HTTP 500).".
                val message =
                    when (statusCode) {
                        401 -> "Your session has expired. Please sign in again."
                        403 -> "You do not have permission to perform this action."
                        429 -> "Too many requests. Please try again later."
                        else ->
                            json.optString("detail").takeIf { it.isNotBlank() }
                                ?: errors.entries.firstOrNull()?.let { "${it.key}: ${it.value}" }
                                ?: "Request failed (HTTP $statusCode)."
                    }
                MobileProfileResult.Error(message, statusCode, errors)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalArgumentException) {
                MobileProfileResult.Error(
                    error.message ?: "Invalid profile information.",
                )
            } catch (error: Exception) {
                MobileProfileResult.Error(
                    "Unable to connect to Northwind Motors. Check your internet connection and try again.",
                )
            } finally {
                // Runs on every path once a connection exists, including early returns from the
                // success branch.
                connection?.disconnect()
            }
        }

    suspend fun loadProfile(
        context: Context,
        accessToken: String,
    ) = request(context, accessToken, "auth/profile/", "GET")

    suspend fun updateProfile(
        context: Context,
        accessToken: String,
        profile: MobileProfileUpdate,
    ): MobileProfileResult {
        // Profile fields are trimmed before sending. The password fields in changePassword are
        // sent exactly as typed.
        val body =
            JSONObject()
                .put("first_name", profile.firstName.trim())
                .put("last_name", profile.lastName.trim())
                .put("username", profile.username.trim())
                .put("email", profile.email.trim())
                .put("phone", profile.phone.trim())
                .put("designation", profile.designation.trim())
        return request(context, accessToken, "auth/profile/", "PUT", body)
    }

    suspend fun updateProfileImage(
        context: Context,
        accessToken: String,
        imageUri: Uri,
    ) = request(
        context = context,
        accessToken = accessToken,
        path = "auth/profile/",
        method = "PUT",
        photoUri = imageUri,
    )

    /**
     * Uses the same PUT endpoint as the profile update, with only the removal flag in the body.
     */
    suspend fun removeProfileImage(
        context: Context,
        accessToken: String,
    ) = request(
        context = context,
        accessToken = accessToken,
        path = "auth/profile/",
        method = "PUT",
        body = JSONObject().put("remove_profile_image", true),
    )

    suspend fun changePassword(
        context: Context,
        accessToken: String,
        currentPassword: String,
        newPassword: String,
        confirmPassword: String,
    ): MobileProfileResult {
        val body =
            JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword)
                .put("confirm_password", confirmPassword)
        return request(
            context = context,
            accessToken = accessToken,
            path = "auth/profile/change-password/",
            method = "POST",
            body = body,
        )
    }
}
