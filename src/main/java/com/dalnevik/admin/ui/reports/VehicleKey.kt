/*
 * Wraps a per-item key function so it is looked up by list index instead.
 */
package com.dalnevik.admin.ui.reports

fun VehicleKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? { return { index -> key(items[index]) } }
