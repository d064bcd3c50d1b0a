/*
 * Outcome of unpublishing a car: Success carries a message and optional car JSON, Error a message
 * and optional HTTP code.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class CarUnpublishResult {
    data class Success(
        val message: String,
        val car: JSONObject?,
    ) : CarUnpublishResult()

    data class Error(
        val message: String,
        val statusCode: Int? = null,
    ) : CarUnpublishResult()
}
