/*
 * Sealed result that holds either VehicleFeaturesData on success or an error message.
 */
package com.dalnevik.admin.core.network

sealed class VehicleFeaturesResult {
    data class Success(val data: VehicleFeaturesData) : VehicleFeaturesResult()
    data class Error(val message: String) : VehicleFeaturesResult()
}
