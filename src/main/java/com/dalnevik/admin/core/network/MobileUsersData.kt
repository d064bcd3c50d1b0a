/*
 * Bundles a user list with its stats, pagination, permissions and role names.
 */
package com.dalnevik.admin.core.network

data class MobileUsersData(
    val stats: MobileUsersStats,
    val users: List<MobileUser>,
    val pagination: MobileUsersPagination,
    val permissions: MobileUsersPermissions,
    val roles: List<String>
)
