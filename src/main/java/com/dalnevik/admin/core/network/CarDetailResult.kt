/*
 * Models a car-detail lookup, which either holds raw car and permission JSON or an error message.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class CarDetailResult {
    data class Success(
        val car: JSONObject,
        val permissions: JSONObject,
    ) : CarDetailResult()

    data class Error(
        val message: String,
        val statusCode: Int? = null,
    ) : CarDetailResult()
}
