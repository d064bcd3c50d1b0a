/*
 * The result of saving a cost or marking a car sold.
 */
package com.dalnevik.admin.core.network

sealed class CarCostWriteResult {
    data class Success(val message: String) : CarCostWriteResult()
    data class Error(val message: String, val status: Int = 0) : CarCostWriteResult()
}
