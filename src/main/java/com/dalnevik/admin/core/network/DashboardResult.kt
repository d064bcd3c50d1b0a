/*
 * Outcome of a dashboard load: the parsed summary, or a user-facing message.
 */
package com.dalnevik.admin.core.network

sealed class DashboardResult {
    data class Success(val dashboard: DashboardSummary) : DashboardResult()
    data class Error(val message: String) : DashboardResult()
}
