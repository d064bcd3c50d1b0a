/*
 * Holds one staff account's details for editing; image URL, join date and last login are nullable,
 * so they may be missing.
 */
package com.dalnevik.admin.core.network

data class MobileEditableStaffUser(
    val id: Long,
    val name: String,
    val firstName: String,
    val lastName: String,
    val username: String,
    val email: String,
    val phone: String,
    val designation: String,
    val role: String,
    val isActive: Boolean,
    val profileImageUrl: String?,
    val dateJoined: String?,
    val lastLogin: String?
)
