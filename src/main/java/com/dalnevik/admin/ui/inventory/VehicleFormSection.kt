/*
 * Renders the car form's collapsible numbered sections. FormSectionCard draws every section: its
 * header calls onToggle when tapped, and its body is composed only while expanded is true.
 * PremiumVehicleFormSection fills that body with one control per VehicleFormField in list order,
 * and it picks a switch, a dropdown (FormChoiceField) or a text field from the field's type, name
 * and choices. Shown values are read from the shared values map, with each field's own value as
 * the fallback. Every edit is only reported through invalidFieldHandler, so a control shows the
 * new value only after the caller stores it back into values.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.VehicleBrandModel
import com.dalnevik.admin.core.network.VehicleFieldOption
import com.dalnevik.admin.core.network.VehicleFormField

/**
 * One numbered section of the car form ("01", "05" ...), holding the names of the form fields it
 * shows.
 */
data class VehicleFormSection(
    val number: String,
    val title: String,
    val fieldNames: List<String>,
)

/**
 * A collapsible section card whose body is a self-contained content (draft features, images).
 */
@Composable
internal fun PremiumStandaloneSection(
    section: VehicleFormSection,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    /**
     * The card's body lambda has a ColumnScope receiver that content does not use, yet content
     * still lands inside the card's padded column with 14.dp spacing.
     */
    FormSectionCard(section, expanded, onToggle) { content() }
}

/**
 * A collapsible section card showing the given form fields. Every edit goes through
 * invalidFieldHandler; the field named by firstInvalidField gets the bring-into-view requester.
 */
@Composable
internal fun PremiumVehicleFormSection(
    section: VehicleFormSection,
    fields: List<VehicleFormField>,
    values: SnapshotStateMap<String, String>,
    brands: List<String>,
    models: List<VehicleBrandModel>,
    stockId: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    validationErrors: SnapshotStateMap<String, String>,
    firstInvalidField: String?,
    invalidFieldRequester: BringIntoViewRequester,
    invalidFieldHandler: (String, String) -> Unit,
) {
    FormSectionCard(section, expanded, onToggle) {
        // The stock ID line appears only in the section numbered "01" and only when stockId has
        // text, so a blank stockId shows nothing.
        if (section.number == "01" && stockId.isNotBlank()) {
            Text("Stock ID  $stockId", color = InventoryMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        fields.forEach { field ->
            val value = values[field.name] ?: field.value
            val error = validationErrors[field.name]
            // Fields needed for publishing get a trailing asterisk, so a label "Price" becomes
            // "Price *".
            val label = if (field.requiredForPublish) "${field.label} *" else field.label
            // Only the field matching firstInvalidField carries the requester, so bringing it into
            // view targets that one control. The requester is attached only while this section is
            // expanded, because a collapsed body is not composed.
            val fieldModifier = if (field.name == firstInvalidField) {
                Modifier.fillMaxWidth().bringIntoViewRequester(invalidFieldRequester)
            } else {
                Modifier.fillMaxWidth()
            }
            // Brand and model pick from the form's lists; a model list follows the chosen brand.
            val options = when (field.name) {
                "brand" -> brands.map { VehicleFieldOption(it, it) }
                "model" -> models.filter { it.brand == (values["brand"] ?: fields.firstOrNull { f -> f.name == "brand" }?.value) }
                    .map { VehicleFieldOption(it.model, it.model) }
                else -> field.choices
            }
            when {
                // The checks run top to bottom. Type "switch" wins even when the field has
                // choices. The switch is on for "true" in any letter case ("TRUE" counts, "1" does
                // not), and it reports "true" or "false" as text.
                field.type == "switch" -> Row(fieldModifier, verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = InventoryBlack, fontSize = 13.sp)
                    Switch(
                        checked = value.equals("true", ignoreCase = true),
                        onCheckedChange = { invalidFieldHandler(field.name, it.toString()) },
                        enabled = field.editable,
                        colors = SwitchDefaults.colors(checkedTrackColor = InventoryRed),
                    )
                }

                // A field becomes a dropdown if it has select type, is named brand or model, or
                // has any choices. For model, the options keep only entries whose brand equals the
                // map's brand value or, with no brand in the map, the brand field's own value. A
                // "select" field with no choices gets an empty menu. Every other field becomes a
                // text field: "textarea" is multi-line with at least 3 lines, and number, integer,
                // decimal and email pick the matching keyboard.
                field.type == "select" || field.name == "brand" || field.name == "model" || field.choices.isNotEmpty() ->
                    FormChoiceField(label, value, options, field.editable, error, fieldModifier) { invalidFieldHandler(field.name, it) }

                else -> OutlinedTextField(
                    value = value,
                    onValueChange = { invalidFieldHandler(field.name, it) },
                    modifier = fieldModifier,
                    enabled = field.editable,
                    label = { Text(label) },
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    singleLine = field.type != "textarea",
                    minLines = if (field.type == "textarea") 3 else 1,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = when (field.type) {
                            "number", "integer" -> KeyboardType.Number
                            "decimal" -> KeyboardType.Decimal
                            "email" -> KeyboardType.Email
                            else -> KeyboardType.Text
                        },
                    ),
                    shape = RoundedCornerShape(12.dp),
                )
            }
        }
    }
}

/**
 * Both section kinds use this frame. A tap anywhere across the header row calls onToggle, and the
 * arrow turns -90 degrees when expanded and 90 when collapsed. The divider and the body column
 * exist only while expanded, so collapsing a section drops its fields' composition and any state
 * they remembered.
 */
@Composable
private fun FormSectionCard(
    section: VehicleFormSection,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, InventoryBorder),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onToggle() }.padding(horizontal = 16.dp, vertical = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(42.dp).background(Color(0xFFFFECEE), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(section.number, color = InventoryRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Text(section.title, Modifier.weight(1f), color = InventoryBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            InventorySymbol(
                "next",
                if (expanded) InventoryRed else InventoryMuted,
                Modifier.size(18.dp).rotate(if (expanded) -90f else 90f),
            )
        }
        if (expanded) {
            HorizontalDivider(color = InventoryBorder)
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
        }
    }
}

// A field whose value is picked from a list: shows the chosen option's label and opens a menu.
@Composable
private fun FormChoiceField(
    label: String,
    value: String,
    options: List<VehicleFieldOption>,
    enabled: Boolean,
    error: String?,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    // Each choice field remembers its own open flag, which starts closed. The flag is lost, and
    // the menu closed, when the section collapses and the field leaves composition.
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = InventoryMuted, fontSize = 12.sp)
        Box {
            // A disabled Surface ignores clicks, so a non-editable field never opens its menu. The
            // border turns red while an error is present.
            Surface(
                onClick = { open = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, if (error != null) InventoryRed else InventoryBorder),
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This shows the matching option's label. An unmatched value shows as it is,
                    // and a blank value shows the muted placeholder "Select". For example, value
                    // "bmw" with an option whose value is "bmw" and label "BMW" shows "BMW".
                    Text(
                        options.firstOrNull { it.value == value }?.label ?: value.ifBlank { "Select" },
                        Modifier.weight(1f),
                        color = if (value.isBlank()) InventoryMuted else InventoryBlack,
                        fontSize = 14.sp,
                    )
                    InventorySymbol("next", InventoryMuted, Modifier.size(14.dp).rotate(90f))
                }
            }
            // Picking an item closes the menu first and then reports the option's value, not its
            // label. Tapping outside only closes the menu.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = {
                            open = false
                            onSelect(option.value)
                        },
                    )
                }
            }
        }
        // The error message appears under the field in addition to the red border.
        if (error != null) Text(error, color = InventoryRed, fontSize = 11.sp)
    }
}
