/*
 * Outcome of a recovery request: JSON data on success, or only an error message.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class RecoveryApiResult {
    data class Success(val data: JSONObject) : RecoveryApiResult()
    data class Error(val message: String) : RecoveryApiResult()
}
