/*
 * Immutable counts; nothing here checks that active plus inactive equals total.
 */
package com.dalnevik.admin.core.network

data class MobileUsersStats(
    val total: Int,
    val active: Int,
    val inactive: Int
)
