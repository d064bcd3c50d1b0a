/*
 * Immutable user record with profile fields, role, active status and three permission flags;
 * dateJoined and lastLogin stay unparsed strings, and lastLogin and the image URL may be null.
 */
package com.dalnevik.admin.core.network

data class MobileUser(
    val id: Long,
    val name: String,
    val firstName: String,
    val lastName: String,
    val username: String,
    val email: String,
    val phone: String,
    val designation: String,
    val profileImageUrl: String?,
    val role: String,
    val isActive: Boolean,
    val lastLogin: String?,
    val dateJoined: String,
    val canEdit: Boolean,
    val canManagePermissions: Boolean,
    val canDelete: Boolean
)
