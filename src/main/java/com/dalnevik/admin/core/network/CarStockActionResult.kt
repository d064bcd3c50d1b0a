/*
 * Result of a stock action: either a message with the new stock status, or an error.
 */
package com.dalnevik.admin.core.network

sealed class CarStockActionResult {
    data class Success(
        val message: String,
        val stockStatus: String
    ) : CarStockActionResult()

    data class Error(
        val message: String,
        val statusCode: Int? = null
    ) : CarStockActionResult()
}
