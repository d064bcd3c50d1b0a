/*
 * Applies one form field edit. It stores the new value and drops that field's validation error,
 * and it clears the first-invalid marker if the marker pointed at this field.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class VehicleFieldChangeHandler(
    private val values: SnapshotStateMap<String, String>,
    private val validationErrors: SnapshotStateMap<String, String>,
    private val firstInvalidField: MutableState<String?>
) : (String, String) -> Unit {
    override fun invoke(name: String, newValue: String) {
        // Choosing another brand clears the selected model
        if (name == "brand" && values["brand"] != newValue) {
            // Runs before the write below, so the old brand is compared, and choosing the same
            // brand again keeps the model.
            values["model"] = ""
        }
        values[name] = newValue
        validationErrors.remove(name)
        if (firstInvalidField.value == name) {
            firstInvalidField.value = null
        }
    }
}
