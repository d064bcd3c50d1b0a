/*
 * Builds the per-index item body: casts items[index] to JSONObject and passes it to
 * ProfitMonthCard, so a non-JSONObject item throws.
 */
package com.dalnevik.admin.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

fun MonthItemContent(items: List<Any?>): @Composable (LazyItemScope.(Int) -> Unit) { return { index -> ProfitMonthCard(items[index] as JSONObject) } }
