/*
 * Models the two outcomes of deleting a car, with an optional HTTP status on error.
 */
package com.dalnevik.admin.core.network

sealed class CarDeleteResult {
    data class Success(
        val message: String,
        val stockId: String,
    ) : CarDeleteResult()
    data class Error(
        val message: String,
        val statusCode: Int? = null,
    ) : CarDeleteResult()
}
