/*
 * Sends a new staff-account request to the server and turns the HTTP reply into a success or error
 * result. createUser first checks the token and password mode. It then builds the target URL with
 * createUrl and the JSON body with buildPayload, and posts the body on the IO dispatcher. A 201
 * reply yields a Success built from the nested "user" object. Any other status yields an Error
 * whose message is picked in a fixed priority order, alongside per-field messages from
 * getFieldErrors. Network and parse failures become generic errors, while cancellation is
 * rethrown.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object UserCreateApi {
    private const val CREATE_USER_PATH =
        "/api/mobile/v1/users/create/"

    // Only the scheme, host and port of the configured base URL are kept.
    internal fun createUrl(context: Context): URL {
        // The "dashboard/summary/" suffix only makes the string parse as a URL; its path is thrown
        // away when the URL is rebuilt below.
        val endpoint =
            URL(
                ApiConfig.getBaseUrl(
                    context
                ) + "dashboard/summary/"
            )

        return URL(
            endpoint.protocol,
            endpoint.host,
            endpoint.port,
            CREATE_USER_PATH
        )
    }

    /**
     * Text fields are trimmed and the email is lower-cased, but password fields are sent exactly
     * as typed. They are sent only in manual mode, so an auto-mode body never carries a password.
     */
    internal fun buildPayload(
        user: MobileNewUser
    ): JSONObject =
        JSONObject().apply {
            put(
                "first_name",
                user.firstName.trim()
            )
            put(
                "last_name",
                user.lastName.trim()
            )
            put(
                "username",
                user.username.trim()
            )
            put(
                "email",
                user.email.trim()
                    .lowercase()
            )
            put(
                "phone",
                user.phone.trim()
            )
            put(
                "designation",
                user.designation.trim()
            )
            put(
                "role",
                user.role.trim()
            )
            put(
                "is_active",
                user.isActive
            )
            put(
                "password_mode",
                user.passwordMode
            )
            if (
                user.passwordMode ==
                "manual"
            ) {
                put(
                    "password",
                    user.password
                )
                put(
                    "confirm_password",
                    user.confirmPassword
                )
            }
        }

    /**
     * Collects one message per field from an error body, keeping the server's key order through
     * the linked map. For example, {"email":["Taken.","Other"],"detail":"Bad"} gives
     * {email=Taken.}.
     */
    internal fun getFieldErrors(
        jsonResponse: JSONObject
    ): Map<String, String> {
        val fieldErrors =
            linkedMapOf<String, String>()
        val iterator =
            jsonResponse.keys()

        while (iterator.hasNext()) {
            val fieldName =
                iterator.next()
            if (
                fieldName == "detail" ||
                fieldName == "code"
            ) {
                continue
            }

            val value =
                jsonResponse.opt(
                    fieldName
                )
            // Only the first array element is used, and an empty array gives "". Numbers, objects
            // and JSON nulls also give "", so the emptiness check below drops them.
            val message =
                when (value) {
                    is JSONArray ->
                        value.optString(
                            0,
                            ""
                        )
                    is String -> value
                    else -> ""
                }.trim()

            if (message.isNotEmpty()) {
                fieldErrors[fieldName] =
                    message
            }
        }

        return fieldErrors
    }

    /**
     * Returns an Error without touching the network when the token is blank (reported as 401) or
     * the password mode is neither "auto" nor "manual".
     */
    suspend fun createUser(
        context: Context,
        accessToken: String,
        user: MobileNewUser
    ): MobileUserCreateResult = withContext(
        kotlinx.coroutines.Dispatchers.IO
    ) {
        // Declared outside the try so the finally block can disconnect whenever a connection was
        // opened.
        var connection: HttpURLConnection? =
            null

        try {
            if (accessToken.isBlank()) {
                return@withContext MobileUserCreateResult.Error(
                    message =
                        "Please sign in again.",
                    statusCode = 401
                )
            }

            // Checked before building the payload because buildPayload decides on password fields
            // only by comparing against "manual".
            if (
                user.passwordMode !=
                "auto" &&
                user.passwordMode !=
                "manual"
            ) {
                return@withContext MobileUserCreateResult.Error(
                    message =
                        "Please select a valid password method."
                )
            }

            val endpoint =
                createUrl(context)
            val payload =
                buildPayload(user)

            connection = (
                endpoint.openConnection()
                    as HttpURLConnection
            ).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 40_000
                doOutput = true
                // With redirects off, a 3xx reply lands in the error branch with its own status.
                // Without a detail or field errors, the user sees for example "HTTP 302".
                instanceFollowRedirects =
                    false

                setRequestProperty(
                    "Authorization",
                    "Bearer $accessToken"
                )
                setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )
                setRequestProperty(
                    "Accept",
                    "application/json"
                )
                setRequestProperty(
                    "Cache-Control",
                    "no-store"
                )
            }

            // Closing the stream through use ends the body; reading responseCode afterwards
            // completes the request and fetches the status.
            connection
                .outputStream
                .use { stream ->
                    stream.write(
                        payload
                            .toString()
                            .toByteArray(
                                Charsets
                                    .UTF_8
                            )
                    )
                }

            val statusCode =
                connection
                    .responseCode
            // errorStream can be null when an error reply has no body, so the safe-call chain and
            // orEmpty turn that case into an empty string.
            val responseText =
                (
                    if (
                        statusCode in
                        200..299
                    ) {
                        connection
                            .inputStream
                    } else {
                        connection
                            .errorStream
                    }
                )?.bufferedReader(
                    Charsets
                        .UTF_8
                )?.use { reader ->
                    reader.readText()
                }
                .orEmpty()
            // Empty or non-JSON bodies become an empty object, so the status-based messages below
            // still apply instead of failing.
            val jsonResponse =
                try {
                    JSONObject(
                        responseText
                    )
                } catch (
                    _: JSONException
                ) {
                    JSONObject()
                }

            // Only 201 counts as success; a 200 or other 2xx falls through to the error path. A
            // 201 without a "user" object throws JSONException, which the catch below reports as
            // an invalid response.
            if (statusCode == 201) {
                val createdUserJson =
                    jsonResponse
                        .optJSONObject(
                            "user"
                        )
                        ?: throw JSONException(
                            "Missing created user details."
                        )

                // optLong gives 0 when "id" is missing or not numeric, so a zero id means the
                // server sent none.
                return@withContext MobileUserCreateResult.Success(
                    userId =
                        createdUserJson
                            .optLong(
                                "id"
                            ),
                    message =
                        jsonResponse.optString(
                            "detail",
                            "Staff account created successfully."
                        ),
                    accountEmailSent =
                        jsonResponse.optBoolean(
                            "account_email_sent",
                            false
                        ),
                    requiresPasswordChange =
                        createdUserJson.optBoolean(
                            "requires_password_change",
                            false
                        )
                )
            }

            val fieldErrors =
                getFieldErrors(
                    jsonResponse
                )
            val detail =
                jsonResponse
                    .optString("detail")
                    .trim()

            // Message priority runs password-change code, then 401, non-empty detail, first field
            // error, 403, 429, and finally a generic text with the status. For example, a 403
            // whose detail is "Forbidden" shows "Forbidden", not the permission text.
            return@withContext MobileUserCreateResult.Error(
                message =
                    when {
                        jsonResponse.optString(
                            "code"
                        ) ==
                            "password_change_required" ->
                            "Please change your temporary password before continuing."
                        statusCode == 401 ->
                            "Your session has expired. Please sign in again."
                        detail.isNotEmpty() -> detail
                        fieldErrors.isNotEmpty() ->
                            fieldErrors.values.first()
                        statusCode == 403 ->
                            "You do not have permission to create staff accounts."
                        statusCode == 429 ->
                            "Too many requests. Please try again later."
                        else ->
                            "Unable to create staff account (HTTP $statusCode)."
                    },
                statusCode = statusCode,
                fieldErrors = fieldErrors
            )
        } catch (
            exception: CancellationException
        ) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed by the
            // generic catch below as a connection error.
            throw exception
        } catch (
            _: JSONException
        ) {
            MobileUserCreateResult.Error(
                "Invalid response received from the Northwind Motors server."
            )
        } catch (_: Exception) {
            // Any other exception, such as a failed connect or a read timeout, becomes a
            // connection error with no status code.
            MobileUserCreateResult.Error(
                "Unable to connect to Northwind Motors. Check your connection and try again."
            )
        } finally {
            // Runs on every exit, including the early returns where connection is still null.
            connection?.disconnect()
        }
    }
}
