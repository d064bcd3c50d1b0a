/*
 * Three separate flags saying whether images may be added, changed or deleted.
 */
package com.dalnevik.admin.core.network

data class VehicleImagePermissions(
    val canAdd: Boolean,
    val canChange: Boolean,
    val canDelete: Boolean
)
