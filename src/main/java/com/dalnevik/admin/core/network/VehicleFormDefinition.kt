/*
 * Describes one vehicle form with its fields and brand/model choice lists; carId may be null, and
 * the last two properties have defaults.
 */
package com.dalnevik.admin.core.network

data class VehicleFormDefinition(
    val mode: String,
    val carId: Long?,
    val fields: List<VehicleFormField>,
    val brands: List<String>,
    val models: List<VehicleBrandModel>,
    val hasMainImage: Boolean? = null,
    val stockId: String = ""
)
