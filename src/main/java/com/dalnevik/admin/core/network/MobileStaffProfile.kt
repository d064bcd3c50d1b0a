/*
 * Holds one staff member's account details as plain values; only lastLogin and profileImageUrl may
 * be null.
 */
package com.dalnevik.admin.core.network

data class MobileStaffProfile(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val name: String,
    val username: String,
    val email: String,
    val phone: String,
    val designation: String,
    val role: String,
    val isActive: Boolean,
    val lastLogin: String?,
    val dateJoined: String,
    val profileImageUrl: String?,
)
