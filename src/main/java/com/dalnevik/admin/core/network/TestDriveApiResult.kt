/*
 * Outcome of a backend call: a parsed JSON body, or a message with an optional HTTP code.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class TestDriveApiResult {
    data class Success(val body: JSONObject) : TestDriveApiResult()
    data class Error(val message: String, val statusCode: Int? = null) : TestDriveApiResult()
}
