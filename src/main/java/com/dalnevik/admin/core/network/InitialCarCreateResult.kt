/*
 * Reports car creation as the new id, or as an error with an optional status code.
 */
package com.dalnevik.admin.core.network

sealed class InitialCarCreateResult {
    data class Success(val carId: Long) : InitialCarCreateResult()
    data class Error(val message: String, val statusCode: Int? = null) : InitialCarCreateResult()
}
