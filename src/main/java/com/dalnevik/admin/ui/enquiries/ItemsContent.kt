/*
 * Renders the enquiry card at each index of a lazy list. Tapping a card writes that enquiry's id
 * into shared selection state, which the other holders passed in here react to.
 */
package com.dalnevik.admin.ui.enquiries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ItemsContent(
    private val items: List<*>,
    private val selectedIdDelegate: MutableState<Long>,
    private val detailDelegate: MutableState<JSONObject?>,
    private val messageDelegate: MutableState<String>
) {
    @Composable fun invoke(scope: LazyItemScope, i: Int) {
        // This line throws if the index is out of range or the element is not a JSONObject.
        val item = items[i] as JSONObject
        // Selecting a card clears the loaded detail and any status message.
        SellEnquiryCard(item) {
            // optLong gives 0 when the item has no "id" field.
            selectedIdDelegate.value = item.optLong("id")
            detailDelegate.value = null
            messageDelegate.value = ""
        }
    }
}
