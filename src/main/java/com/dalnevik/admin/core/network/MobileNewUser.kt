/*
 * Collects the fields needed to create a staff user, including how its password is to be set.
 */
package com.dalnevik.admin.core.network

/**
 * password and confirmPassword have defaults, so a caller may leave them out.
 */
data class MobileNewUser(
    val firstName: String,
    val lastName: String,
    val username: String,
    val email: String,
    val phone: String,
    val designation: String,
    val role: String,
    val isActive: Boolean,
    val passwordMode: String,
    val password: String = "",
    val confirmPassword: String = ""
)
