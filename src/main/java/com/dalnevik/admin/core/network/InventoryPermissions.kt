/*
 * Boolean flags for which inventory actions are allowed and whether asking prices can be viewed.
 */
package com.dalnevik.admin.core.network

data class InventoryPermissions(
    val canView: Boolean,
    val canAdd: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val canViewAskingPrice: Boolean,
)
