/*
 * Thin suspend wrapper that forwards a token and the dashboard state holders to loadDashboard,
 * which does the loading, error and summary updates.
 */
package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.DashboardSummary

suspend fun loadDashboardFlow(
    token: String,
    context: Context,
    dashboardLoading: MutableState<Boolean>,
    dashboardError: MutableState<String?>,
    accessToken: MutableState<String?>,
    dashboardSummary: MutableState<DashboardSummary>
) {
    // The token moves from first to last, where loadDashboard expects it.
    loadDashboard(
        context,
        dashboardLoading,
        dashboardError,
        accessToken,
        dashboardSummary,
        token
    )
}
