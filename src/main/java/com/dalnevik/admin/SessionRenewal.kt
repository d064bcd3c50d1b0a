/*
 * Keeps the signed-in session alive by waiting until shortly before the access token runs out,
 * then trading the refresh token for a new pair and writing the result into Compose state shared
 * with the rest of the app. run() records the token pair it starts with and treats any change to
 * either holder as a sign that other code has replaced or cleared the session, so it stops without
 * touching state. On success the rotated refresh token is saved through DalneVikSecureSessionStore
 * before the state holders are updated. An incomplete answer, a failed save or an expired session
 * all pass every holder to returnToLogin with a message, while connection errors loop and retry.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.DashboardSummary
import com.dalnevik.admin.core.network.MobileTokenRefreshApi
import com.dalnevik.admin.core.network.MobileTokenRefreshResult
import com.dalnevik.admin.core.network.StaffProfile
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds references to the caller's state holders, not copies, so each write made here is seen at
 * once by anything reading the same MutableState objects. Most holders are not read here and are
 * only passed through to returnToLogin.
 */
internal class SessionRenewal(
    private val activity: MainActivity,
    private val context: Context,
    private val accessTokenState: MutableState<String?>,
    private val refreshTokenState: MutableState<String?>,
    private val sessionBlockedState: MutableState<Boolean>,
    private val askNotificationPermissionAfterUnlockState: MutableState<Boolean>,
    private val recoveryEmailState: MutableState<String>,
    private val resetTokenState: MutableState<String>,
    private val recoveryMessageState: MutableState<String?>,
    private val verifiedStaffProfileState: MutableState<StaffProfile?>,
    private val staffNameState: MutableState<String>,
    private val staffRoleState: MutableState<String>,
    private val loginErrorState: MutableState<String?>,
    private val sessionRefreshErrorState: MutableState<String?>,
    private val bookingNavigationLockedState: MutableState<Boolean>,
    private val canViewProfitReportsState: MutableState<Boolean>,
    private val pendingStaffAlertState: MutableState<JSONObject?>,
    private val staffAlertBusyState: MutableState<Boolean>,
    private val showNotificationCenterState: MutableState<Boolean>,
    private val staffAlertErrorState: MutableState<String?>,
    private val unifiedNotificationDataState: MutableState<JSONObject?>,
    private val unifiedNotificationUnreadState: MutableIntState,
    private val unifiedNotificationLoadingState: MutableState<Boolean>,
    private val unifiedNotificationBusyState: MutableState<Boolean>,
    private val unifiedNotificationErrorState: MutableState<String?>,
    private val selectedCarIdState: MutableState<Long?>,
    private val editingCarIdState: MutableState<Long?>,
    private val isCarFormOpenState: MutableState<Boolean>,
    private val editingUserIdState: MutableState<Long?>,
    private val editingUserPhotoUrlState: MutableState<String?>,
    private val dashboardSummaryState: MutableState<DashboardSummary?>,
    private val dashboardErrorState: MutableState<String?>,
    private val dashboardLoadingState: MutableState<Boolean>,
    private val currentScreenState: MutableState<String>,
) {
    // Suspends until renewal succeeds, the session changes or the user is sent back to login, and
    // then returns. A single successful renewal ends the call, so the next renewal needs another
    // call. Because delay is cancellable, cancelling the calling coroutine stops the loop during
    // any of its waits.
    suspend fun run() {
        // When the app is not in the foreground this call schedules nothing and changes no state.
        if (!activity.isAppForeground()) return

        // This snapshot is what every later check compares against with string equality, and it is
        // also the token that gets refreshed, even if the holders change later.
        val startingAccessToken = accessTokenState.value
        val startingRefreshToken = refreshTokenState.value

        // A missing or blank token of either kind means there is no session to renew, so the
        // method returns without changing any state.
        if (startingAccessToken.isNullOrBlank()) return
        if (startingRefreshToken.isNullOrBlank()) return

        // Keeps renewing only while the session this run started with is still active.
        while (
            accessTokenState.value == startingAccessToken &&
            refreshTokenState.value == startingRefreshToken
        ) {
            // Wake up one minute before the access token expires.
            val timeLeft = MobileTokenRefreshApi.timeUntilExpiry(startingAccessToken)
            // The expiry time is treated as milliseconds because it is passed to delay. For
            // example, 300_000 left gives a wait of 240_000 (four minutes), while 45_000 left
            // gives -15_000, which is raised to 0 so the refresh starts at once. An already
            // expired token also ends up at 0.
            val wakeAt = (timeLeft - 60_000L).coerceAtLeast(0L)

            // A wait of zero skips the sleep entirely, so a token near expiry is refreshed on the
            // same pass.
            if (wakeAt > 0L) {
                delay(wakeAt)
            }

            // The session may have been replaced or cleared during the sleep, and a stale pair
            // must not be refreshed on top of the new one.
            if (
                accessTokenState.value != startingAccessToken ||
                refreshTokenState.value != startingRefreshToken
            ) {
                return
            }

            // With 5_000 or less left, for example 4_000, the session is marked blocked before the
            // network call starts. Within this method only a successful renewal clears the flag
            // again.
            if (MobileTokenRefreshApi.timeUntilExpiry(startingAccessToken) <= 5_000L) {
                sessionBlockedState.value = true
            }

            // The starting refresh token is sent, not the current holder value. Success and
            // ConnectionError carry data and are matched with is, while SessionExpired is matched
            // as a single value.
            when (val refreshResult = MobileTokenRefreshApi.refresh(context, startingRefreshToken)) {
                is MobileTokenRefreshResult.Success -> {
                    // The request was suspended, so the pair may have changed while it was in
                    // flight. If it did, the response is dropped, nothing is saved and no state is
                    // written.
                    if (
                        accessTokenState.value != startingAccessToken ||
                        refreshTokenState.value != startingRefreshToken
                    ) {
                        return
                    }

                    // A blank rotated token is treated the same as a missing one.
                    val rotatedRefreshToken = refreshResult.refreshToken
                        ?.takeIf { it.isNotBlank() }

                    // Without a usable new refresh token the renewal counts as incomplete. The
                    // access token that came back is never applied, and the user is sent to sign
                    // in with this message.
                    if (rotatedRefreshToken == null) {
                        returnToLogin(
                            context = context,
                            activity = activity,
                            askNotificationPermissionAfterUnlockState = askNotificationPermissionAfterUnlockState,
                            recoveryEmailState = recoveryEmailState,
                            resetTokenState = resetTokenState,
                            recoveryMessageState = recoveryMessageState,
                            accessTokenState = accessTokenState,
                            refreshTokenState = refreshTokenState,
                            verifiedStaffProfileState = verifiedStaffProfileState,
                            staffNameState = staffNameState,
                            staffRoleState = staffRoleState,
                            loginErrorState = loginErrorState,
                            sessionBlockedState = sessionBlockedState,
                            sessionRefreshErrorState = sessionRefreshErrorState,
                            bookingNavigationLockedState = bookingNavigationLockedState,
                            canViewProfitReportsState = canViewProfitReportsState,
                            pendingStaffAlertState = pendingStaffAlertState,
                            staffAlertBusyState = staffAlertBusyState,
                            showNotificationCenterState = showNotificationCenterState,
                            staffAlertErrorState = staffAlertErrorState,
                            unifiedNotificationDataState = unifiedNotificationDataState,
                            unifiedNotificationUnreadState = unifiedNotificationUnreadState,
                            unifiedNotificationLoadingState = unifiedNotificationLoadingState,
                            unifiedNotificationBusyState = unifiedNotificationBusyState,
                            unifiedNotificationErrorState = unifiedNotificationErrorState,
                            selectedCarIdState = selectedCarIdState,
                            editingCarIdState = editingCarIdState,
                            isCarFormOpenState = isCarFormOpenState,
                            editingUserIdState = editingUserIdState,
                            editingUserPhotoUrlState = editingUserPhotoUrlState,
                            dashboardSummaryState = dashboardSummaryState,
                            dashboardErrorState = dashboardErrorState,
                            dashboardLoadingState = dashboardLoadingState,
                            currentScreenState = currentScreenState,
                            message = "Session renewal was incomplete. Please sign in again.",
                        )

                        return
                    }

                    // The flag becomes true only if saveRotated finishes without throwing. The
                    // save runs on Dispatchers.IO so that storage work stays off the calling
                    // dispatcher.
                    val rotatedRefreshTokenPersisted = try {
                        withContext(Dispatchers.IO) {
                            DalneVikSecureSessionStore.saveRotated(
                                context,
                                rotatedRefreshToken,
                            )
                        }
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other exception from the save counts as a failure.
                        false
                    }

                    // When the save fails, the state holders never receive the new tokens. The
                    // method goes straight to returnToLogin with the save-failure message.
                    if (!rotatedRefreshTokenPersisted) {
                        returnToLogin(
                            context = context,
                            activity = activity,
                            askNotificationPermissionAfterUnlockState = askNotificationPermissionAfterUnlockState,
                            recoveryEmailState = recoveryEmailState,
                            resetTokenState = resetTokenState,
                            recoveryMessageState = recoveryMessageState,
                            accessTokenState = accessTokenState,
                            refreshTokenState = refreshTokenState,
                            verifiedStaffProfileState = verifiedStaffProfileState,
                            staffNameState = staffNameState,
                            staffRoleState = staffRoleState,
                            loginErrorState = loginErrorState,
                            sessionBlockedState = sessionBlockedState,
                            sessionRefreshErrorState = sessionRefreshErrorState,
                            bookingNavigationLockedState = bookingNavigationLockedState,
                            canViewProfitReportsState = canViewProfitReportsState,
                            pendingStaffAlertState = pendingStaffAlertState,
                            staffAlertBusyState = staffAlertBusyState,
                            showNotificationCenterState = showNotificationCenterState,
                            staffAlertErrorState = staffAlertErrorState,
                            unifiedNotificationDataState = unifiedNotificationDataState,
                            unifiedNotificationUnreadState = unifiedNotificationUnreadState,
                            unifiedNotificationLoadingState = unifiedNotificationLoadingState,
                            unifiedNotificationBusyState = unifiedNotificationBusyState,
                            unifiedNotificationErrorState = unifiedNotificationErrorState,
                            selectedCarIdState = selectedCarIdState,
                            editingCarIdState = editingCarIdState,
                            isCarFormOpenState = isCarFormOpenState,
                            editingUserIdState = editingUserIdState,
                            editingUserPhotoUrlState = editingUserPhotoUrlState,
                            dashboardSummaryState = dashboardSummaryState,
                            dashboardErrorState = dashboardErrorState,
                            dashboardLoadingState = dashboardLoadingState,
                            currentScreenState = currentScreenState,
                            message = "Unable to securely save your renewed session. Please sign in again.",
                        )

                        return
                    }

                    // The save also suspends, so the session is checked a third time before the
                    // new tokens are written into shared state.
                    if (
                        accessTokenState.value != startingAccessToken ||
                        refreshTokenState.value != startingRefreshToken
                    ) {
                        return
                    }

                    // These are the only writes of new tokens in this method. Once the holders
                    // change, the loop condition would fail anyway, but the explicit return ends
                    // the method here.
                    refreshTokenState.value = rotatedRefreshToken
                    accessTokenState.value = refreshResult.accessToken
                    sessionBlockedState.value = false
                    sessionRefreshErrorState.value = null

                    return
                }

                // The unchanged-session check runs first, so an expiry answer for an old pair
                // cannot sign out a session that was replaced meanwhile.
                MobileTokenRefreshResult.SessionExpired -> {
                    if (
                        accessTokenState.value != startingAccessToken ||
                        refreshTokenState.value != startingRefreshToken
                    ) {
                        return
                    }

                    returnToLogin(
                        context = context,
                        activity = activity,
                        askNotificationPermissionAfterUnlockState = askNotificationPermissionAfterUnlockState,
                        recoveryEmailState = recoveryEmailState,
                        resetTokenState = resetTokenState,
                        recoveryMessageState = recoveryMessageState,
                        accessTokenState = accessTokenState,
                        refreshTokenState = refreshTokenState,
                        verifiedStaffProfileState = verifiedStaffProfileState,
                        staffNameState = staffNameState,
                        staffRoleState = staffRoleState,
                        loginErrorState = loginErrorState,
                        sessionBlockedState = sessionBlockedState,
                        sessionRefreshErrorState = sessionRefreshErrorState,
                        bookingNavigationLockedState = bookingNavigationLockedState,
                        canViewProfitReportsState = canViewProfitReportsState,
                        pendingStaffAlertState = pendingStaffAlertState,
                        staffAlertBusyState = staffAlertBusyState,
                        showNotificationCenterState = showNotificationCenterState,
                        staffAlertErrorState = staffAlertErrorState,
                        unifiedNotificationDataState = unifiedNotificationDataState,
                        unifiedNotificationUnreadState = unifiedNotificationUnreadState,
                        unifiedNotificationLoadingState = unifiedNotificationLoadingState,
                        unifiedNotificationBusyState = unifiedNotificationBusyState,
                        unifiedNotificationErrorState = unifiedNotificationErrorState,
                        selectedCarIdState = selectedCarIdState,
                        editingCarIdState = editingCarIdState,
                        isCarFormOpenState = isCarFormOpenState,
                        editingUserIdState = editingUserIdState,
                        editingUserPhotoUrlState = editingUserPhotoUrlState,
                        dashboardSummaryState = dashboardSummaryState,
                        dashboardErrorState = dashboardErrorState,
                        dashboardLoadingState = dashboardLoadingState,
                        currentScreenState = currentScreenState,
                        message = "Your session has expired. Please sign in again.",
                    )

                    return
                }

                is MobileTokenRefreshResult.ConnectionError -> {
                    // The error text stays in sessionRefreshErrorState until a later success
                    // clears it. After the pause the loop checks the session again and recomputes
                    // the wait, which is usually 0 by now, so retries follow roughly every 15
                    // seconds until an answer other than a connection error arrives.
                    sessionRefreshErrorState.value = refreshResult.message

                    // With 20_000 left, the session is marked blocked. With 60_000 left it is not
                    // marked here, though the 5-second check above may already have raised the
                    // flag on an earlier pass.
                    if (MobileTokenRefreshApi.timeUntilExpiry(startingAccessToken) <= 30_000L) {
                        sessionBlockedState.value = true
                    }

                    // Retry after a short pause.
                    delay(15_000L)
                }
            }
        }
    }
}
