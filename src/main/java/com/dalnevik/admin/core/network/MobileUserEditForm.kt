/*
 * Editable user fields; unlike MobileUser it has no id, image, timestamps or permission flags.
 */
package com.dalnevik.admin.core.network

data class MobileUserEditForm(
    val firstName: String,
    val lastName: String,
    val username: String,
    val email: String,
    val phone: String,
    val designation: String,
    val role: String,
    val isActive: Boolean
)
