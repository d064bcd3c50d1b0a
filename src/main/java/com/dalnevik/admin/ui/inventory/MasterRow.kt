/*
 * Builds the rows of the brands & models lists, plus helpers that fill the editor from a row's
 * JSON. MasterRow and MasterEmpty share one card frame, so an empty list looks like a row.
 * MasterRow only shows data and reports taps through its callbacks. edit copies a brand or model
 * JSONObject into the editor's state holders, using string for null-safe text, and clears
 * formError.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * One brand or model row: name, meta line, active badge and last update, with EDIT and
 * ACTIVATE/DEACTIVATE shown only when canChange, DELETE only when canDelete, and VIEW MODELS only
 * when onOpenChildren is given.
 */
@Composable
internal fun MasterRow(
    name: String,
    meta: String,
    active: Boolean,
    updated: String,
    canChange: Boolean,
    canDelete: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
    onOpenChildren: (() -> Unit)? = null,
) {
    // Vertical padding on the card itself makes the gap between neighbouring rows.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, InventoryBorder),
    ) {
        Column(Modifier.padding(start = 14.dp, top = 14.dp, end = 6.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name and meta take all the width left of the badge, which
                // stays at the right.
                Column(Modifier.weight(1f)) {
                    Text(name, color = InventoryBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(meta, color = BrandMuted, fontSize = 12.sp)
                }
                // Both the badge fill and the text colour switch on active.
                Surface(
                    modifier = Modifier.padding(end = 8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (active) Color(0xFFE8F7EE) else Color(0xFFFFEBED),
                ) {
                    Text(
                        if (active) "ACTIVE" else "INACTIVE",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (active) DetailGreen else BrandRed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // A blank updated value drops the whole line rather than showing a bare "Updated".
            if (updated.isNotBlank()) {
                Text("Updated $updated", color = BrandMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                if (onOpenChildren != null) {
                    TextButton(onClick = onOpenChildren) {
                        Text("VIEW MODELS", color = BrandRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The weighted Spacer takes the free width, keeping VIEW MODELS at the left and
                // the action buttons at the right.
                Spacer(Modifier.weight(1f))
                if (canChange) {
                    TextButton(
                        onClick = onEdit,
                        colors = ButtonDefaults.textButtonColors(contentColor = InventoryBlack),
                        content = ComposableSingletonsBrandsModelsScreen.editText,
                    )
                    // The label names the action a tap will take. onToggle gets no argument, so
                    // the caller must know the current state.
                    TextButton(onClick = onToggle, colors = ButtonDefaults.textButtonColors(contentColor = InventoryBlack)) {
                        Text(if (active) "DEACTIVATE" else "ACTIVATE", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // DELETE has its own right, separate from canChange.
                if (canDelete) {
                    TextButton(
                        onClick = onDelete,
                        colors = ButtonDefaults.textButtonColors(contentColor = BrandRed),
                        content = ComposableSingletonsBrandsModelsScreen.deleteText,
                    )
                }
            }
        }
    }
}

// Empty-state row of the brand or model list.
@Composable
internal fun MasterEmpty(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, InventoryBorder),
    ) {
        Text(message, modifier = Modifier.padding(vertical = 32.dp, horizontal = 16.dp), color = BrandMuted, fontSize = 13.sp)
    }
}

/**
 * The item's value for key as text; a missing key or JSON null gives "" rather than "null".
 */
internal fun string(item: JSONObject, key: String): String = if (item.isNull(key)) "" else item.optString(key)

/**
 * Opens the brand or model editor on item: kind, id and name come from the item. A model's brand
 * is looked up by its brand_name in brands, falling back to the brand filter; a brand has none.
 */
internal fun edit(
    editorKind: MutableState<String>,
    editorId: MutableState<Long?>,
    editorName: MutableState<String>,
    brandFilter: MutableState<Long?>,
    brands: List<JSONObject>,
    editorBrandId: MutableState<Long?>,
    formError: MutableState<String>,
    kind: String,
    item: JSONObject,
) {
    editorKind.value = kind
    // optLong gives 0 when id is missing or not a number, so such an item opens with id 0, not
    // null.
    editorId.value = item.optLong("id")
    editorName.value = string(item, "name")
    // Brands are matched by exact name, and the first match wins if names repeat. If none matches,
    // or brand_name is missing (string gives ""), brandFilter is used, which may be null.
    editorBrandId.value = if (kind == "model") {
        brands.firstOrNull { string(it, "name") == string(item, "brand_name") }?.optLong("id") ?: brandFilter.value
    } else {
        null
    }
    // Clearing the error means the editor never opens with a message left from an earlier edit.
    formError.value = ""
}
