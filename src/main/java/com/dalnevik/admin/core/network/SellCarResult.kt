/*
 * Outcome of each SellCarApi call: parsed JSON body or error message.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class SellCarResult {
    data class Success(val body: JSONObject) : SellCarResult()
    data class Error(val message: String) : SellCarResult()
}
