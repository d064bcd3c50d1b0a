package com.dalnevik.admin.core.network

import android.content.Context

/**
 * Paths are relative with no leading slash, because requests join them to the base URL with
 * exactly one slash.
 */
object ApiConfig {
    const val BASE_URL = "https://dealer-api.example/api/mobile/v1/"
    private const val DEV_BASE_URL = "http://10.0.2.2:8000/api/mobile/v1/"
    private const val USE_LOCAL_API_FOR_DEBUG = false

    const val LOGIN = "auth/login/"
    const val REFRESH_TOKEN = "auth/refresh/"
    const val FORGOT_PASSWORD = "auth/password/forgot/"
    const val VERIFY_OTP = "auth/password/verify-otp/"
    const val RESEND_OTP = "auth/password/resend-otp/"
    const val RESET_PASSWORD = "auth/password/reset/"
    const val CURRENT_USER = "auth/me/"
    const val DASHBOARD_SUMMARY = "dashboard/summary/"
    const val LOGOUT = "auth/logout/"

    // Points every URL the app names at another host (the stand-in server), e.g.
    // -Ddalnevik.server=http://127.0.0.1:8000; unset, the hosts written here are used.
    val server: String? get() = System.getProperty("dalnevik.server")

    // The emulator host is used only for debuggable builds with the local switch enabled.
    fun getBaseUrl(context: Context): String {
        server?.let { return "$it/api/mobile/v1/" }
        val isDebuggable = context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

        return if (isDebuggable && USE_LOCAL_API_FOR_DEBUG) {
            DEV_BASE_URL
        } else {
            BASE_URL
        }
    }
}
