/*
 * One recent customer request row; missing fields arrive as empty strings.
 */
package com.dalnevik.admin.core.network

data class DashboardRequest(
    val type: String,
    val customer: String,
    val summary: String,
    val status: String,
    val createdAt: String,
)
