package com.dalnevik.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.DashboardApi
import com.dalnevik.admin.core.network.DashboardResult
import com.dalnevik.admin.core.network.DashboardSummary

/**
 * Loads the dashboard summary with token; a result arriving after the access token changed is
 * dropped.
 */
internal suspend fun loadDashboard(
    context: Context,
    dashboardLoading: MutableState<Boolean>,
    dashboardError: MutableState<String?>,
    accessToken: MutableState<out String?>,
    dashboardState: MutableState<in DashboardSummary>,
    token: String,
) {
    dashboardLoading.value = true
    dashboardError.value = null
    try {
        val result = DashboardApi.load(context, token)
        if (accessToken.value != token) return
        when (result) {
            is DashboardResult.Success -> dashboardState.value = result.dashboard
            is DashboardResult.Error -> dashboardError.value = result.message
        }
    } finally {
        dashboardLoading.value = false
    }
}
