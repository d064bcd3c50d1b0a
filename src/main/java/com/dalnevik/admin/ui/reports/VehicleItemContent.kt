/*
 * Builds the per-index item body: casts items[index] to JSONObject and passes it to
 * ProfitVehicleCard, so a non-JSONObject item throws.
 */
package com.dalnevik.admin.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

fun VehicleItemContent(items: List<Any?>): @Composable (LazyItemScope.(Int) -> Unit) { return { index -> ProfitVehicleCard(items[index] as JSONObject) } }
