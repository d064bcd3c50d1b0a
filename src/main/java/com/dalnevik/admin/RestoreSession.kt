/*
 * Restores a staff login at startup from a saved refresh token and routes the UI by setting
 * currentScreen. The token is loaded off the main thread and refreshed with the server. Any
 * rotated token is persisted, and the new access token is used to fetch the staff profile. Only a
 * successful profile fills the passed Compose states and opens "dashboard". Rejections from the
 * server clear the stored session and return to "login", while other failures keep the saved login
 * and show "session_retry".
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.MobileTokenRefreshApi
import com.dalnevik.admin.core.network.MobileTokenRefreshResult
import com.dalnevik.admin.core.network.StaffProfile
import com.dalnevik.admin.core.network.StaffProfileApi
import com.dalnevik.admin.core.network.StaffProfileResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreSession(
    context: Context,
    activity: MainActivity,
    currentScreen: MutableState<String>,
    accessToken: MutableState<String?>,
    refreshToken: MutableState<String?>,
    verifiedStaffProfile: MutableState<StaffProfile?>,
    staffName: MutableState<String>,
    staffRole: MutableState<String>,
    sessionBlocked: MutableState<Boolean>,
    sessionRefreshError: MutableState<String?>,
    askNotificationPermissionAfterUnlock: MutableState<Boolean>,
    loginError: MutableState<String?>
) {
    val savedRefresh = withContext(Dispatchers.IO) {
        loadSavedRefreshToken(context)
    }

    // A null or blank saved token means there is nothing to restore, so the user goes to login
    // without any network call.
    if (savedRefresh.isNullOrBlank()) {
        currentScreen.value = "login"
        return
    }

    try {
        when (val result = MobileTokenRefreshApi.refresh(
            context,
            savedRefresh
        )) {
            is MobileTokenRefreshResult.Success -> {
                // Keep the saved token when the server does not hand out a new one.
                val rotatedRefreshToken = result.refreshToken
                    ?.takeIf(String::isNotBlank)
                    ?: savedRefresh

                // The token is saved before the profile fetch, so a rotated token is kept even
                // when the profile step fails and the user lands on session_retry.
                withContext(Dispatchers.IO) {
                    saveRotatedRefreshToken(context, rotatedRefreshToken)
                }

                when (val profileResult = StaffProfileApi.fetch(context, result.accessToken)) {
                    is StaffProfileResult.Success -> {
                        val profile = profileResult.profile

                        // Session state is written only after the profile is confirmed, so a
                        // failed profile fetch leaves these holders untouched.
                        accessToken.value = result.accessToken
                        refreshToken.value = rotatedRefreshToken
                        verifiedStaffProfile.value = profile
                        staffName.value = profile.name
                        staffRole.value = profile.role
                        sessionBlocked.value = false
                        sessionRefreshError.value = null

                        activity.setDeviceUnlocked(false)
                        askNotificationPermissionAfterUnlock.value = false
                        currentScreen.value = "dashboard"
                    }

                    is StaffProfileResult.Error -> {
                        when (profileResult.statusCode) {
                            // A 401 or 403 means the new access token or the account was refused,
                            // so the stored session is cleared and the user must sign in again.
                            401, 403 -> {
                                withContext(Dispatchers.IO) {
                                    clearSecureSession(context)
                                }

                                loginError.value = profileResult.message
                                currentScreen.value = "login"
                            }

                            else -> {
                                loginError.value = profileResult.message
                                currentScreen.value = "session_retry"
                            }
                        }
                    }
                }
            }

            // Here the server refused the refresh token itself.
            MobileTokenRefreshResult.SessionExpired -> {
                withContext(Dispatchers.IO) {
                    clearExpiredSession(context)
                }

                loginError.value = "Your session has expired. Please sign in again."
                currentScreen.value = "login"
            }

            is MobileTokenRefreshResult.ConnectionError -> {
                loginError.value = "Unable to connect. Your saved login is still available."
                currentScreen.value = "session_retry"
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        loginError.value = "Unable to verify your saved session. Try again."
        currentScreen.value = "session_retry"
    }
}
