/*
 * Outcome of a staff login: tokens with name and role, or a message.
 */
package com.dalnevik.admin.core.network

sealed class StaffLoginResult {
    data class Success(val accessToken: String, val refreshToken: String, val displayName: String, val role: String) : StaffLoginResult()
    data class Error(val message: String) : StaffLoginResult()
}
