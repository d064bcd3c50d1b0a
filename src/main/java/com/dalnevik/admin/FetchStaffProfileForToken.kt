/*
 * Fetches the staff profile for a token and, on success, copies it into the verified profile, name
 * and role states; an error leaves every state unchanged.
 */
package com.dalnevik.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalnevik.admin.core.network.StaffProfile
import com.dalnevik.admin.core.network.StaffProfileApi
import com.dalnevik.admin.core.network.StaffProfileResult

private suspend fun MainActivity.fetchStaffProfileForToken(
    context: Context,
    token: String,
    accessToken: MutableState<String?>,
    verifiedStaffProfile: MutableState<StaffProfile?>,
    staffName: MutableState<String>,
    staffRole: MutableState<String>
) {
    when (val result = StaffProfileApi.fetch(context, token)) {
        is StaffProfileResult.Success -> {
            // Drops the result if the signed-in token changed during the fetch, so a late response
            // cannot overwrite a newer session's profile.
            if (accessToken.value == token) {
                verifiedStaffProfile.value = result.profile
                staffName.value = result.profile.name
                staffRole.value = result.profile.role
            }
        }
        is StaffProfileResult.Error -> Unit
    }
}
