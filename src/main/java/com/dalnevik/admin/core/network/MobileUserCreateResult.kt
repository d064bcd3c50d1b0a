/*
 * Sealed creation outcome, so a when can exhaustively match Success or Error; Error's statusCode
 * defaults to null and fieldErrors to an empty map.
 */
package com.dalnevik.admin.core.network

sealed class MobileUserCreateResult {
    data class Success(
        val userId: Long,
        val message: String,
        val accountEmailSent: Boolean,
        val requiresPasswordChange: Boolean
    ) : MobileUserCreateResult()

    data class Error(
        val message: String,
        val statusCode: Int? = null,
        val fieldErrors: Map<String, String> = emptyMap()
    ) : MobileUserCreateResult()
}
