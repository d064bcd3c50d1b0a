/*
 * Models a profile call's outcome as a sealed pair, Success or Error, so a `when` over it must
 * handle both.
 */
package com.dalnevik.admin.core.network

sealed class MobileProfileResult {
    data class Success(
        val profile: MobileStaffProfile?,
        val message: String,
        val reauthRequired: Boolean = false
    ) : MobileProfileResult()

    data class Error(
        val message: String,
        val statusCode: Int? = null,
        val fieldErrors: Map<String, String> = emptyMap()
    ) : MobileProfileResult()
}
