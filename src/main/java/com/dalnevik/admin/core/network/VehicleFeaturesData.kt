/*
 * Groups one car's standard options, its selected standard entries as plain strings, its custom
 * features and its permission flags.
 */
package com.dalnevik.admin.core.network

data class VehicleFeaturesData(
    val carId: Long,
    val stockId: String,
    val standardOptions: List<VehicleFeatureOption>,
    val selectedStandard: List<String>,
    val customFeatures: List<VehicleCustomFeature>,
    val permissions: VehicleFeaturePermissions,
)
