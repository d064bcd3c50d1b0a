package com.dalnevik.admin.core.network

/**
 * Sealed: every images call yields either the car's full images payload or an error message.
 */
sealed class VehicleImagesResult {
    data class Success(val data: VehicleImagesData) : VehicleImagesResult()
    data class Error(val message: String) : VehicleImagesResult()
}
