/*
 * Outcome of a password change, each case carrying a user-facing message.
 */
package com.dalnevik.admin.core.network

sealed class StaffPasswordResult {
    data class Saved(val message: String) : StaffPasswordResult()
    data class Error(val message: String) : StaffPasswordResult()
}
