/*
 * Immutable value holding one car's inventory listing. Year, kilometres, asking price and main
 * image URL may be null, and share URL defaults to null when it is not given.
 */
package com.dalnevik.admin.core.network

data class InventoryCar(
    val id: Long,
    val stockId: String,
    val name: String,
    val brand: String,
    val model: String,
    val variant: String,
    val year: Int?,
    val kilometres: Int?,
    val fuel: String,
    val transmission: String,
    val status: String,
    val statusLabel: String,
    val publishStatus: String,
    val isPublished: Boolean,
    val askingPrice: String?,
    val mainImageUrl: String?,
    val shareUrl: String? = null,
)
