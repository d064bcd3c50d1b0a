/*
 * Outcome of a booking call: the parsed JSON body, or a message with an optional HTTP status.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class BookingApiResult {
    data class Success(val body: JSONObject) : BookingApiResult()

    data class Error(
        val message: String,
        val statusCode: Int? = null,
    ) : BookingApiResult()
}
