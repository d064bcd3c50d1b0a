/*
 * Holds four separate view, add, change and delete flags for vehicle features.
 */
package com.dalnevik.admin.core.network

data class VehicleFeaturePermissions(
    val canView: Boolean,
    val canAdd: Boolean,
    val canChange: Boolean,
    val canDelete: Boolean,
)
