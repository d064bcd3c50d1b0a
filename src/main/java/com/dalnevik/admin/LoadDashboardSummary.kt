/*
 * Forwards to loadDashboard, passing dashboardSummary as its dashboardState and every other
 * argument unchanged, so the caller owns the loading, error and result state.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.DashboardSummary

internal suspend fun loadDashboardSummary(
    token: String,
    context: Context,
    dashboardLoading: MutableState<Boolean>,
    dashboardError: MutableState<String?>,
    accessToken: MutableState<String?>,
    dashboardSummary: MutableState<DashboardSummary?>
) {
    loadDashboard(
        context = context,
        dashboardLoading = dashboardLoading,
        dashboardError = dashboardError,
        accessToken = accessToken,
        dashboardState = dashboardSummary,
        token = token
    )
}
