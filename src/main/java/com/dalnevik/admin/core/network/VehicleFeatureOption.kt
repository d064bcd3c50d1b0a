package com.dalnevik.admin.core.network

/**
 * value is what the server stores; label is what the screen shows.
 */
data class VehicleFeatureOption(
    val value: String,
    val label: String,
)
