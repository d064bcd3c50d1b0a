package com.dalnevik.admin.core.network

/**
 * One choice of a form field: value is sent back on save, label is shown.
 */
data class VehicleFieldOption(
    val value: String,
    val label: String,
)
