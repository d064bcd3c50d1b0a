package com.dalnevik.admin.core.network

sealed class MobileTokenRefreshResult {
    /**
     * refreshToken is null when the response has no non-blank refresh value.
     */
    data class Success(val accessToken: String, val refreshToken: String?) : MobileTokenRefreshResult()

    /** The refresh token was rejected by the server; the session is over. */
    data object SessionExpired : MobileTokenRefreshResult()

    /** Refresh failed without the session being rejected (server unreachable or unexpected response). */
    data class ConnectionError(val message: String) : MobileTokenRefreshResult()
}
