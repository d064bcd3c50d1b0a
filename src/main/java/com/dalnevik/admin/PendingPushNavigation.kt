/*
 * Applies a push-notification destination stored on the activity, switching screens only when a
 * verified, idle session allows it.
 */
package com.dalnevik.admin

import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.StaffProfile

internal suspend fun navigateToPendingPush(
        activity: MainActivity,
        accessToken: MutableState<String?>,
        verifiedStaffProfile: MutableState<StaffProfile?>,
        isLoading: MutableState<Boolean>,
        sessionBlocked: MutableState<Boolean>,
        bookingNavigationLocked: MutableState<Boolean>,
        isCarFormOpen: MutableState<Boolean>,
        selectedCarId: MutableState<Long?>,
        editingCarId: MutableState<Long?>,
        currentScreen: MutableState<String>
    ) {
        val target = activity.pendingPushDestination ?: return
        val navigationAllowed = accessToken.value.isNullOrBlank().not()
            && verifiedStaffProfile.value != null
            && !isLoading.value
            && !sessionBlocked.value
            && !bookingNavigationLocked.value
            && !isCarFormOpen.value
        if (!navigationAllowed) return

        // Car selection and form state are cleared so the target screen opens without a leftover
        // car context.
        selectedCarId.value = null
        editingCarId.value = null
        isCarFormOpen.value = false
        currentScreen.value = target
        // The destination is cleared only after navigating, so a blocked call, such as one made
        // while loading, leaves it pending for a later attempt.
        activity.pendingPushDestination = null
    }
