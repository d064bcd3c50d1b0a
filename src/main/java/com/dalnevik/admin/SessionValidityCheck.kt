/*
 * Once the device is unlocked, checks whether the signed-in staff session is still valid and sends
 * the user back to login if it is not. The check runs on the IO dispatcher, and any exception
 * other than cancellation counts as an invalid session. Every screen and session state holder is
 * passed unchanged to returnToLogin, together with an expiry message.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.DashboardSummary
import com.dalnevik.admin.core.network.StaffProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun checkSessionValidity(
        isStaffSignedIn: Boolean,
        activity: MainActivity,
        context: Context,
        askNotificationPermissionAfterUnlock: MutableState<Boolean>,
        recoveryEmail: MutableState<String>,
        resetToken: MutableState<String>,
        recoveryMessage: MutableState<String?>,
        accessToken: MutableState<String?>,
        refreshToken: MutableState<String?>,
        verifiedStaffProfile: MutableState<StaffProfile?>,
        staffName: MutableState<String>,
        staffRole: MutableState<String>,
        loginError: MutableState<String?>,
        sessionBlocked: MutableState<Boolean>,
        sessionRefreshError: MutableState<String?>,
        bookingNavigationLocked: MutableState<Boolean>,
        canViewProfitReports: MutableState<Boolean>,
        pendingStaffAlert: MutableState<JSONObject?>,
        staffAlertBusy: MutableState<Boolean>,
        showNotificationCenter: MutableState<Boolean>,
        staffAlertError: MutableState<String?>,
        unifiedNotificationData: MutableState<JSONObject?>,
        unifiedNotificationUnread: MutableIntState,
        unifiedNotificationLoading: MutableState<Boolean>,
        unifiedNotificationBusy: MutableState<Boolean>,
        unifiedNotificationError: MutableState<String?>,
        selectedCarId: MutableState<Long?>,
        editingCarId: MutableState<Long?>,
        isCarFormOpen: MutableState<Boolean>,
        editingUserId: MutableState<Long?>,
        editingUserPhotoUrl: MutableState<String?>,
        dashboardSummary: MutableState<DashboardSummary?>,
        dashboardError: MutableState<String?>,
        dashboardLoading: MutableState<Boolean>,
        currentScreen: MutableState<String>
    ) {
        // Nothing is checked while signed out or while the device is still locked, so a locked
        // device never triggers a logout here.
        if (isStaffSignedIn && activity.deviceUnlocked) {
            // Any failure while checking counts as an invalid session.
            val sessionValid = try {
                // isSessionValid runs on the IO dispatcher, keeping it off the caller's thread.
                withContext(Dispatchers.IO) {
                    isSessionValid(context)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine ends normally. Otherwise
                // it would fall into the catch below and log the user out.
                throw cancelled
            } catch (_: Exception) {
                // Any other exception gives false, which forces a return to login.
                false
            }
            if (!sessionValid && isStaffSignedIn) {
                // returnToLogin receives every state holder listed above, plus the text explaining
                // why the user must sign in again.
                returnToLogin(
                    context, activity, askNotificationPermissionAfterUnlock, recoveryEmail, resetToken, recoveryMessage,
                    accessToken, refreshToken, verifiedStaffProfile, staffName, staffRole, loginError, sessionBlocked, sessionRefreshError,
                    bookingNavigationLocked, canViewProfitReports, pendingStaffAlert, staffAlertBusy, showNotificationCenter, staffAlertError,
                    unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationLoading, unifiedNotificationBusy, unifiedNotificationError,
                    selectedCarId, editingCarId, isCarFormOpen, editingUserId, editingUserPhotoUrl, dashboardSummary, dashboardError, dashboardLoading, currentScreen,
                    message = "Your saved session has expired or is unavailable. Please sign in again.")
            }
        }
    }
