/*
 * Returns a key function that ignores its argument and always yields null.
 */
package com.dalnevik.admin.ui.reports

fun MonthDefaultKey(): (Any?) -> Nothing? = { _: Any? -> null }
