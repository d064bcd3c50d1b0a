/*
 * Models the outcome of a staff-user edit call as a sealed set of three cases, so a `when` over it
 * must handle each: loaded user data, a save with its message, or an error.
 */
package com.dalnevik.admin.core.network

sealed class UserEditApiResult {
    data class Loaded(
        val user: MobileEditableStaffUser,
        val roles: List<String>,
        val canAssignAdmin: Boolean,
    ) : UserEditApiResult()

    data class Saved(
        val user: MobileEditableStaffUser,
        val message: String,
    ) : UserEditApiResult()

    /**
     * The status code defaults to null and the field errors to an empty map, so an error may carry
     * only its message.
     */
    data class Error(
        val message: String,
        val statusCode: Int? = null,
        val fieldErrors: Map<String, String> = emptyMap(),
    ) : UserEditApiResult()
}
