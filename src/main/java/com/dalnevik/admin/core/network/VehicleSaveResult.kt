package com.dalnevik.admin.core.network

/**
 * Sealed: a save yields the saved car's id, stock id and message, or an error message.
 */
sealed class VehicleSaveResult {
    data class Success(
        val carId: Long,
        val stockId: String,
        val message: String,
    ) : VehicleSaveResult()

    data class Error(val message: String) : VehicleSaveResult()
}
