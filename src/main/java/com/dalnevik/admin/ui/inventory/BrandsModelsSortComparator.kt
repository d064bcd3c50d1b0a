/*
 * Sorts the row whose id equals editorBrandId ahead of the rest, which stay tied.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BrandsModelsSortComparator(
    private val editorBrandId: MutableState<Long?>,
) : Comparator<JSONObject> {
    /**
     * compareValues(false, true) is negative, so a matching a sorts first; a null selection
     * matches nothing.
     */
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(b.optLong("id") == editorBrandId.value, a.optLong("id") == editorBrandId.value)
}
