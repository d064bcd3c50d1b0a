/*
 * Outcome of a brands-models request: the parsed JSON body, or a message for the user.
 */
package com.dalnevik.admin.core.network

import org.json.JSONObject

sealed class BrandsModelsResult {
    data class Success(val body: JSONObject) : BrandsModelsResult()
    data class Error(val message: String) : BrandsModelsResult()
}
