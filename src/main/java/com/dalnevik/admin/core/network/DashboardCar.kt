/*
 * One recent car row on the dashboard; year and image may be null.
 */
package com.dalnevik.admin.core.network

data class DashboardCar(
    val name: String,
    val stockId: String,
    val year: Int?,
    val status: String,
    val mainImageUrl: String? = null,
)
