/*
 * Groups one page of cars with its paging details and permission flags.
 */
package com.dalnevik.admin.core.network

data class InventoryPage(
    val cars: List<InventoryCar>,
    val pagination: InventoryPagination,
    val permissions: InventoryPermissions,
)
