/*
 * Holds the result of a users request: either the users data, or an error message with an optional
 * status code.
 */
package com.dalnevik.admin.core.network

sealed class UsersApiResult {
    data class Success(val data: MobileUsersData) : UsersApiResult()
    data class Error(
        val message: String,
        val statusCode: Int? = null,
    ) : UsersApiResult()
}
