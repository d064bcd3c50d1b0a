/*
 * One form field holding its value as text, edit and publish-required flags, and selectable
 * choices.
 */
package com.dalnevik.admin.core.network

data class VehicleFormField(
    val name: String,
    val label: String,
    val type: String,
    val value: String,
    val editable: Boolean,
    val requiredForPublish: Boolean,
    val choices: List<VehicleFieldOption>
)
