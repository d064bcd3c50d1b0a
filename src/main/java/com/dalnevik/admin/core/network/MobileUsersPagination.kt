/*
 * Immutable paging fields: current page, page count, filtered total, size, navigation flags.
 */
package com.dalnevik.admin.core.network

data class MobileUsersPagination(
    val page: Int,
    val pages: Int,
    val totalFiltered: Int,
    val pageSize: Int,
    val hasNext: Boolean,
    val hasPrevious: Boolean
)
