package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.DashboardSummary
import com.dalnevik.admin.core.network.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Ends the session: clears the secure store, resets every state it is given and shows login with
 * message.
 */
internal suspend fun returnToLogin(
    context: Context,
    activity: MainActivity,
    askNotificationPermissionAfterUnlockState: MutableState<Boolean>,
    recoveryEmailState: MutableState<String>,
    resetTokenState: MutableState<String>,
    recoveryMessageState: MutableState<String?>,
    accessTokenState: MutableState<String?>,
    refreshTokenState: MutableState<String?>,
    verifiedStaffProfileState: MutableState<StaffProfile?>,
    staffNameState: MutableState<String>,
    staffRoleState: MutableState<String>,
    loginErrorState: MutableState<String?>,
    sessionBlockedState: MutableState<Boolean>,
    sessionRefreshErrorState: MutableState<String?>,
    bookingNavigationLockedState: MutableState<Boolean>,
    canViewProfitReportsState: MutableState<Boolean>,
    pendingStaffAlertState: MutableState<JSONObject?>,
    staffAlertBusyState: MutableState<Boolean>,
    showNotificationCenterState: MutableState<Boolean>,
    staffAlertErrorState: MutableState<String?>,
    unifiedNotificationDataState: MutableState<JSONObject?>,
    unifiedNotificationUnreadState: MutableIntState,
    unifiedNotificationLoadingState: MutableState<Boolean>,
    unifiedNotificationBusyState: MutableState<Boolean>,
    unifiedNotificationErrorState: MutableState<String?>,
    selectedCarIdState: MutableState<Long?>,
    editingCarIdState: MutableState<Long?>,
    isCarFormOpenState: MutableState<Boolean>,
    editingUserIdState: MutableState<Long?>,
    editingUserPhotoUrlState: MutableState<String?>,
    dashboardSummaryState: MutableState<DashboardSummary?>,
    dashboardErrorState: MutableState<String?>,
    dashboardLoadingState: MutableState<Boolean>,
    currentScreenState: MutableState<String>,
    message: String?,
) {
    withContext(Dispatchers.IO) { clearSecureSession(context) }
    activity.setDeviceUnlocked(false)
    askNotificationPermissionAfterUnlockState.value = false
    clearRecovery(recoveryEmailState, resetTokenState, recoveryMessageState)
    accessTokenState.value = null
    refreshTokenState.value = null
    verifiedStaffProfileState.value = null
    staffNameState.value = ""
    staffRoleState.value = ""
    loginErrorState.value = message
    sessionBlockedState.value = false
    sessionRefreshErrorState.value = null
    bookingNavigationLockedState.value = false
    canViewProfitReportsState.value = false
    pendingStaffAlertState.value = null
    staffAlertBusyState.value = false
    showNotificationCenterState.value = false
    staffAlertErrorState.value = null
    unifiedNotificationDataState.value = null
    unifiedNotificationUnreadState.intValue = 0
    unifiedNotificationLoadingState.value = false
    unifiedNotificationBusyState.value = false
    unifiedNotificationErrorState.value = null
    selectedCarIdState.value = null
    editingCarIdState.value = null
    isCarFormOpenState.value = false
    editingUserIdState.value = null
    editingUserPhotoUrlState.value = null
    dashboardSummaryState.value = null
    dashboardErrorState.value = null
    dashboardLoadingState.value = false
    currentScreenState.value = "login"
}

internal fun clearRecovery(
    recoveryEmail: MutableState<String>,
    resetToken: MutableState<String>,
    recoveryMessage: MutableState<String?>,
) {
    recoveryEmail.value = ""
    resetToken.value = ""
    recoveryMessage.value = null
}
