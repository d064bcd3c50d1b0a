/*
 * Two immutable flags, for adding users and for assigning admin.
 */
package com.dalnevik.admin.core.network

data class MobileUsersPermissions(
    val canAdd: Boolean,
    val canAssignAdmin: Boolean
)
