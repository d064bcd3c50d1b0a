/*
 * Carries the six editable profile text fields, without id, role or active status.
 */
package com.dalnevik.admin.core.network

data class MobileProfileUpdate(
    val firstName: String,
    val lastName: String,
    val username: String,
    val email: String,
    val phone: String,
    val designation: String
)
