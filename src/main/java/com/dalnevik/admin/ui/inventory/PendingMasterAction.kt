/*
 * Bundles an action's kind and action strings with its JSON item.
 */
package com.dalnevik.admin.ui.inventory

import org.json.JSONObject

internal data class PendingMasterAction(
    val kind: String, val action: String, val item: JSONObject,
)
