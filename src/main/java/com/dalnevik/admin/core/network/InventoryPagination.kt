/*
 * Holds page position, page size and totals, plus flags for next and previous pages.
 */
package com.dalnevik.admin.core.network

data class InventoryPagination(
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val pages: Int,
    val hasNext: Boolean,
    val hasPrevious: Boolean,
)
