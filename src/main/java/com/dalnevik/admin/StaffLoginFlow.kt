/*
 * Signs a staff member in by authenticating, then fetching the profile with the new access token,
 * and only then writing tokens and profile into the shared Compose state and opening the
 * dashboard. If the profile fetch fails after a successful login, tokens, profile and car
 * selection are cleared so no half-authenticated session remains. Login errors, profile errors and
 * unexpected exceptions all end up in loginError, while cancellation is rethrown and the loading
 * flag is reset in every case.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.StaffLoginApi
import com.dalnevik.admin.core.network.StaffLoginResult
import com.dalnevik.admin.core.network.StaffProfile
import com.dalnevik.admin.core.network.StaffProfileApi
import com.dalnevik.admin.core.network.StaffProfileResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun staffLoginFlow(
    context: Context?,
    username: String,
    password: String,
    activity: MainActivity,
    accessToken: MutableState<String?>,
    refreshToken: MutableState<String?>,
    sessionBlocked: MutableState<Boolean>,
    sessionRefreshError: MutableState<String?>,
    verifiedStaffProfile: MutableState<StaffProfile?>,
    staffName: MutableState<String>,
    staffRole: MutableState<String>,
    loginError: MutableState<String?>,
    askNotificationPermissionAfterUnlock: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    selectedCarId: MutableState<Long?>,
    editingCarId: MutableState<Long?>,
    isCarFormOpen: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    try {
        // A null context throws NullPointerException here, and the generic catch turns it into the
        // fallback sign-in message.
        when (val authResult = StaffLoginApi.login(context!!, username, password)) {
            is StaffLoginResult.Success -> {
                when (val profileResult = StaffProfileApi.fetch(context, authResult.accessToken)) {
                    is StaffProfileResult.Success -> {
                        val verifiedProfile = profileResult.profile
                        val newRefreshToken = authResult.refreshToken
                        // Persist the refresh token off the main thread when one was issued
                        if (!newRefreshToken.isNullOrBlank()) {
                            // The refresh token is written to storage before any state changes, so
                            // the dashboard is shown only after the write completes.
                            withContext(Dispatchers.IO) {
                                storeRefreshToken(context, newRefreshToken)
                            }
                        }
                        accessToken.value = authResult.accessToken
                        // The in-memory refresh token is set even when it is null or blank, though
                        // only a non-blank one is stored.
                        refreshToken.value = authResult.refreshToken
                        sessionBlocked.value = false
                        sessionRefreshError.value = null
                        verifiedStaffProfile.value = verifiedProfile
                        staffName.value = verifiedProfile.name
                        staffRole.value = verifiedProfile.role
                        loginError.value = null
                        // Called with false before the dashboard screen is selected.
                        activity.setDeviceUnlocked(false)
                        askNotificationPermissionAfterUnlock.value = true
                        currentScreen.value = "dashboard"
                    }
                    is StaffProfileResult.Error -> {
                        // Access was granted but the profile could not be verified, so session and
                        // car-editing state are discarded.
                        refreshToken.value = null
                        accessToken.value = null
                        verifiedStaffProfile.value = null
                        selectedCarId.value = null
                        editingCarId.value = null
                        isCarFormOpen.value = false
                        loginError.value = profileResult.message
                    }
                }
            }
            is StaffLoginResult.Error -> loginError.value = authResult.message
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so the coroutine stays cancelled instead of showing a sign-in error.
        throw cancelled
    } catch (_: Exception) {
        // Any other exception from login, profile fetch or storage ends here with a generic
        // message.
        loginError.value = "Unable to complete sign in. Please try again."
    } finally {
        isLoading.value = false
    }
}
