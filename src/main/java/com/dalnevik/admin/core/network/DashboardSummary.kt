/*
 * Bundles a date, the dashboard counters, and the lists of recent requests and cars.
 */
package com.dalnevik.admin.core.network

data class DashboardSummary(
    val date: String,
    val stats: DashboardStats,
    val recentRequests: List<DashboardRequest>,
    val recentCars: List<DashboardCar>
)
