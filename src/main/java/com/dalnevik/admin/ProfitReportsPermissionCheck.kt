/*
 * Asks the profit reports endpoint whether the signed-in staff member may view profit reports, and
 * stores the answer in shared Compose state. The flag is set to false first, so a missing token, a
 * missing profile, an error result or a thrown exception all leave access denied.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.ProfitReportsApi
import com.dalnevik.admin.core.network.ProfitReportsApiResult
import com.dalnevik.admin.core.network.StaffProfile
import java.util.concurrent.CancellationException

internal suspend fun profitReportsPermissionCheck(
    context: Context,
    accessToken: MutableState<String?>,
    canViewProfitReports: MutableState<Boolean>,
    verifiedStaffProfile: MutableState<StaffProfile?>
) {
    val token = accessToken.value
    canViewProfitReports.value = false

    if (token.isNullOrBlank() || verifiedStaffProfile.value == null) {
        return
    }

    // Results are only applied while the access token is still the one that was checked.
    try {
        when (val result = ProfitReportsApi.access(context, token)) {
            is ProfitReportsApiResult.Success -> if (accessToken.value == token) {
                // A missing can_view field counts as no access.
                canViewProfitReports.value = result.body.optBoolean("can_view", false)
            }

            is ProfitReportsApiResult.Error -> {
                if (accessToken.value == token) {
                    canViewProfitReports.value = false
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being treated as a failed
        // check.
        throw cancelled
    } catch (_: Exception) {
        if (accessToken.value == token) {
            canViewProfitReports.value = false
        }
    }
}
