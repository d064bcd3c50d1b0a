/*
 * Reports a user deletion as either a bare success or an error message.
 */
package com.dalnevik.admin.core.network

sealed class DeleteUserApiResult {
    object Success : DeleteUserApiResult()
    data class Error(val message: String) : DeleteUserApiResult()
}
