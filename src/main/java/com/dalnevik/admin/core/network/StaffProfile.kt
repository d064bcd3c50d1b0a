package com.dalnevik.admin.core.network

/**
 * A staff member's profile together with their car permission flags.
 */
data class StaffProfile(
    val username: String,
    val name: String,
    val email: String,
    val role: String,
    val canViewCars: Boolean,
    val canAddCars: Boolean,
    val canEditCars: Boolean,
    val canDeleteCars: Boolean,
)
