/*
 * Turns a per-item content-type function into one taking a list index, calling it on items[index].
 */
package com.dalnevik.admin.ui.reports

fun MonthContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? { return { index -> contentType(items[index]) } }
