/*
 * Outcome of a profit report request: a parsed JSON body, or a message with an optional HTTP
 * status.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class ProfitReportsApiResult {
    data class Success(val body: JSONObject) : ProfitReportsApiResult()
    data class Error(val message: String, val statusCode: Int? = null) : ProfitReportsApiResult()
}
