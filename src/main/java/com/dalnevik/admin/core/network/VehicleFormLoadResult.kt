/*
 * Sealed result of a form load: either the VehicleFormDefinition or an error message.
 */
package com.dalnevik.admin.core.network

sealed class VehicleFormLoadResult {
    data class Success(val form: VehicleFormDefinition) : VehicleFormLoadResult()
    data class Error(val message: String) : VehicleFormLoadResult()
}
