/*
 * Holds a named vehicle feature whose id may be null.
 */
package com.dalnevik.admin.core.network

data class VehicleCustomFeature(
    val id: Long?,
    val name: String,
)
