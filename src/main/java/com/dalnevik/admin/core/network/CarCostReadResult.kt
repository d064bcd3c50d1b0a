/*
 * The result of reading a car's additional cost: the amount, an edit flag and optional net profit,
 * or an error.
 */
package com.dalnevik.admin.core.network

sealed class CarCostReadResult {
    data class Success(
        val amount: String,
        val canEdit: Boolean,
        val netProfit: String?,
    ) : CarCostReadResult()

    data class Error(val message: String, val status: Int = 0) : CarCostReadResult()
}
