/*
 * Yields an inventory page, or an error message with an optional status code.
 */
package com.dalnevik.admin.core.network

sealed class InventoryApiResult {
    data class Success(val data: InventoryPage) : InventoryApiResult()
    data class Error(val message: String, val statusCode: Int? = null) : InventoryApiResult()
}
