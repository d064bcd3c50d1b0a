/*
 * Outcome of a profile fetch: a parsed profile, or a message with an optional HTTP status.
 */
package com.dalnevik.admin.core.network

sealed class StaffProfileResult {
    data class Success(val profile: StaffProfile) : StaffProfileResult()
    data class Error(val message: String, val statusCode: Int? = null) : StaffProfileResult()
}
