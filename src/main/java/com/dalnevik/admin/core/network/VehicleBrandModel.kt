/*
 * Holds a vehicle brand and model as two plain strings.
 */
package com.dalnevik.admin.core.network

data class VehicleBrandModel(
    val brand: String,
    val model: String,
)
