/*
 * Renders the vehicle-features editor card for one car: it loads the car's standard and custom
 * features through CarFeaturesApi, lets the user check standard options and add or remove custom
 * ones, and saves the whole list back in one request. The main composable holds all editing state
 * keyed on carId. It keeps the server's last answer as a baseline, so changes and removals of
 * saved items can be detected. Permissions returned with the data decide which controls are
 * enabled. PremiumFeatureChoice and FeatureChevron are shared drawing helpers, also used by the
 * draft-mode section, which keeps no state and reports every edit to its caller.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.dalnevik.admin.core.network.CarFeaturesApi
import com.dalnevik.admin.core.network.VehicleCustomFeature
import com.dalnevik.admin.core.network.VehicleFeaturesData
import com.dalnevik.admin.core.network.VehicleFeaturesResult
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Colour palette shared by every composable in this file; FeatureRed is internal so other files in
 * the module can use the same accent.
 */
internal val FeatureRed = Color(0xFFED2426)
private val FeatureBlack = Color(0xFF101115)
private val FeatureMuted = Color(0xFF6B7280)
private val FeatureBorder = Color(0xFFE6E8ED)
private val FeatureFill = Color.White
private val FeatureSelected = Color(0xFFFFF1F1)
private val FeatureGreen = Color(0xFF0D8242)
private val FeatureSoftBackground = Color(0xFFF7F8FA)

/**
 * Collapsible card that edits a saved car's features. The caller owns the expanded flag and flips
 * it through onToggle. The load runs as soon as this enters composition, even while collapsed, so
 * the header can show whether there are unsaved changes. Every piece of state below is remembered
 * with carId as its key, so switching cars drops all edits, messages and the baseline, and starts
 * a fresh load.
 */
@Composable
fun DalneVikCarFeaturesSection(
    accessToken: String,
    carId: Long,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Last data returned by the server; it stays null until a load succeeds, and the body then
    // shows the retry branch instead of the editor.
    var featuresData by remember(carId) { mutableStateOf<VehicleFeaturesData?>(null) }
    // Editable working copies; the UI mutates these lists directly, and hasChanges and the count
    // badge read them.
    val selectedStandard = remember(carId) { mutableStateListOf<String>() }
    val customFeatures = remember(carId) { mutableStateListOf<VehicleCustomFeature>() }
    // Baseline from the last successful load or save; it is used to detect edits and removals of
    // features that were already stored.
    var originalStandard by remember(carId) { mutableStateOf<List<String>>(emptyList()) }
    var originalCustom by remember(carId) { mutableStateOf<List<VehicleCustomFeature>>(emptyList()) }

    // Starts as true so the first frame shows the spinner rather than the load-failure branch
    // before LaunchedEffect has run.
    var loading by remember(carId) { mutableStateOf(true) }
    var saving by remember(carId) { mutableStateOf(false) }
    var newFeatureName by remember(carId) { mutableStateOf("") }
    var error by remember(carId) { mutableStateOf<String?>(null) }
    var success by remember(carId) { mutableStateOf<String?>(null) }
    var showConfirm by remember(carId) { mutableStateOf(false) }

    // Recomputed on every recomposition. Standard features are compared as ordered lists, and
    // custom features by name only.
    val currentStandard = selectedStandard.toList()
    val hasChanges = currentStandard != originalStandard ||
        customFeatures.map { it.name } != originalCustom.map { it.name }

    // Removing features that were already saved needs a confirmation before saving.
    val removedSavedFeatures =
        originalStandard.any { it !in selectedStandard } ||
            originalCustom.any { original -> customFeatures.none { it.id == original.id } }

    // Replaces the working lists and the baseline together, so hasChanges is false right after a
    // load or save. The baselines are built with toList, so later edits to the state lists do not
    // change them.
    fun applyServerData(serverData: VehicleFeaturesData) {
        featuresData = serverData
        selectedStandard.clear()
        selectedStandard.addAll(serverData.selectedStandard)
        customFeatures.clear()
        customFeatures.addAll(serverData.customFeatures)
        originalStandard = serverData.selectedStandard.toList()
        originalCustom = serverData.customFeatures.toList()
    }

    // Clears any earlier error first. On an Error result, featuresData keeps its old value, which
    // is null on the first load, so the retry UI appears with the server message.
    suspend fun loadFeatures() {
        error = null
        when (val result = CarFeaturesApi.load(context, accessToken, carId)) {
            is VehicleFeaturesResult.Success -> applyServerData(result.data)
            is VehicleFeaturesResult.Error -> error = result.message
        }
    }

    // Skips the call when a save is already running or nothing differs from the baseline. This
    // guards against double taps, because the button state can lag one frame behind.
    fun saveFeatures() {
        if (saving || !hasChanges) return
        saving = true
        error = null
        success = null

        // The payload is captured before launching, so it is the list the user confirmed even if
        // the state changes while the request runs.
        val standardToSave = selectedStandard.toList()
        val customToSave = customFeatures.map { it.name }

        scope.launch {
            try {
                when (
                    val result = CarFeaturesApi.save(
                        context,
                        accessToken,
                        carId,
                        standardToSave,
                        customToSave
                    )
                ) {
                    is VehicleFeaturesResult.Success -> {
                        // The server's reply becomes the new baseline. Features added locally with
                        // a null id get whatever ids the server returns, after which they count as
                        // saved.
                        applyServerData(result.data)
                        success = "Features saved successfully."
                    }
                    is VehicleFeaturesResult.Error -> error = result.message
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving composition or changing carId stops the
                // coroutine instead of showing a cancellation message as an error.
                throw cancelled
            } catch (e: Exception) {
                error = e.message ?: "Unable to save vehicle features."
            } finally {
                // The finally block resets saving on success, error, exception or cancellation, so
                // the controls never stay disabled.
                saving = false
            }
        }
    }

    // Keyed on carId: a new car cancels the running load and starts another. The finally block
    // clears loading even if the effect is cancelled.
    LaunchedEffect(carId) {
        loading = true
        try {
            loadFeatures()
        } finally {
            loading = false
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, FeatureBorder)
    ) {
        Column {
            // The whole header row is the tap target for expanding and collapsing. It stays
            // visible while the body is hidden.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToggle() }
                    .padding(horizontal = 16.dp, vertical = 17.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(Color(0xFFFFECEE), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A fixed section badge string, shown as text.
                    Text("05", color = FeatureRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                // Weight 1 lets the title column take the space left between the badge and the
                // chevron.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Features & Comfort",
                        color = FeatureBlack,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(3.dp))
                    // Reflects hasChanges even when collapsed, so pending edits are visible
                    // without opening the card.
                    Text(
                        if (hasChanges) "Unsaved feature changes" else "Select equipment and vehicle features",
                        color = if (hasChanges) FeatureRed else FeatureMuted,
                        fontSize = 11.sp,
                        lineHeight = 15.sp
                    )
                }

                FeatureChevron(expanded)
            }

            // The body is composed only when expanded, but its state lives above it, so collapsing
            // and reopening keeps the edits.
            if (expanded) {
                HorizontalDivider(color = FeatureBorder)
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // There are three exclusive states: loading, no data (first load failed), or
                    // the editor for loaded data.
                    if (loading) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = FeatureRed, strokeWidth = 2.dp)
                            Text("Loading vehicle features...", color = FeatureMuted, fontSize = 12.sp)
                        }
                    } else if (featuresData == null) {
                        Text(error ?: "Unable to load vehicle features.", color = FeatureRed, fontSize = 12.sp)
                        // Manual retry uses the same loading and finally pattern as the initial
                        // LaunchedEffect. It runs in the composable's scope, so it is cancelled if
                        // the card leaves composition.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    loading = true
                                    try {
                                        loadFeatures()
                                    } finally {
                                        loading = false
                                    }
                                }
                            },
                            shape = RoundedCornerShape(9.dp)
                        ) { Text("RETRY", color = FeatureBlack, fontWeight = FontWeight.SemiBold) }
                    } else {
                        // Safe to unwrap here because this branch is reached only when the
                        // previous check found featuresData non-null in the same composition.
                        val data = featuresData!!
                        val permissions = data.permissions

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            color = FeatureSoftBackground,
                            border = BorderStroke(1.dp, FeatureBorder)
                        ) {
                            Row(
                                modifier = Modifier.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("VEHICLE EQUIPMENT", color = FeatureMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                                    Spacer(Modifier.height(5.dp))
                                    Text("Selected features", color = FeatureBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.height(3.dp))
                                    Text(
                                        if (hasChanges) "Unsaved changes" else "Saved selection",
                                        color = if (hasChanges) FeatureRed else FeatureMuted,
                                        fontSize = 11.sp
                                    )
                                }
                                // The badge counts checked standard features plus custom features.
                                // For example, 4 checked options and 2 custom entries show 6.
                                Surface(shape = RoundedCornerShape(12.dp), color = FeatureSelected) {
                                    Text(
                                        (selectedStandard.size + customFeatures.size).toString(),
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                                        color = FeatureRed,
                                        fontSize = 25.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        Text("Standard Features", color = FeatureBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Tap a feature to select or deselect it.", color = FeatureMuted, fontSize = 11.sp)

                        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                            // Options are laid out two per row. For 5 options, chunked(2) gives
                            // rows of 2, 2 and 1.
                            data.standardOptions.chunked(2).forEach { row ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    row.forEach { feature ->
                                        val checked = feature.value in selectedStandard
                                        val wasSaved = feature.value in originalStandard
                                        // A checked option that came from the server can be
                                        // unchecked only with delete permission, while one checked
                                        // in this session can always be unchecked. Checking a new
                                        // option needs add permission. For example, a saved option
                                        // with canDelete false is locked.
                                        val canChange = if (checked) !wasSaved || permissions.canDelete else permissions.canAdd
                                        PremiumFeatureChoice(
                                            modifier = Modifier.weight(1f),
                                            title = feature.label,
                                            checked = checked,
                                            enabled = canChange && !saving,
                                            onClick = {
                                                if (checked) selectedStandard.remove(feature.value) else selectedStandard.add(feature.value)
                                                error = null
                                                success = null
                                            }
                                        )
                                    }
                                    // A lone last option gets an equal-weight spacer beside it, so
                                    // it keeps half the width instead of stretching across the
                                    // row.
                                    if (row.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                        }

                        HorizontalDivider(color = FeatureBorder)
                        Text("Additional Features", color = FeatureBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Add equipment not included in the standard list.", color = FeatureMuted, fontSize = 11.sp, lineHeight = 16.sp)

                        // A custom entry with a null id was added locally and not yet saved, so it
                        // can always be removed. Saved entries need delete permission, otherwise
                        // they show SAVED.
                        customFeatures.forEach { feature ->
                            val canRemove = feature.id == null || permissions.canDelete
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = FeatureFill,
                                border = BorderStroke(1.dp, FeatureBorder)
                            ) {
                                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(feature.name, modifier = Modifier.weight(1f), color = FeatureBlack, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                    if (canRemove) {
                                        // Removes by equality on the feature object, and clears
                                        // stale messages so an old success or error does not
                                        // describe the new state.
                                        TextButton(onClick = {
                                            customFeatures.remove(feature)
                                            error = null
                                            success = null
                                        }, enabled = !saving) { Text("REMOVE", color = FeatureRed, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
                                    } else {
                                        Text("SAVED", color = FeatureMuted, fontSize = 10.sp)
                                    }
                                }
                            }
                        }

                        // The input and the add button are shown only to users allowed to add.
                        if (permissions.canAdd) {
                            OutlinedTextField(
                                value = newFeatureName,
                                onValueChange = { newFeatureName = it.take(150) },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("Additional feature name", fontSize = 12.sp) },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = FeatureFill,
                                    unfocusedContainerColor = FeatureFill,
                                    cursorColor = FeatureRed,
                                    focusedBorderColor = FeatureRed,
                                    unfocusedBorderColor = FeatureBorder
                                )
                            )
                            // Validation runs in order: blank name, duplicate, then the total
                            // limit. Only the first failing rule sets the error.
                            OutlinedButton(
                                onClick = {
                                    val name = newFeatureName.trim()
                                    val exists = (data.standardOptions.flatMap { listOf(it.value, it.label) } + customFeatures.map { it.name }).any {
                                        // Duplicates are matched without case using Locale.ROOT
                                        // against every standard value, every standard label and
                                        // the current custom names. For example, "abs" matches a
                                        // standard label "ABS".
                                        it.lowercase(Locale.ROOT) == name.lowercase(Locale.ROOT)
                                    }
                                    when {
                                        name.isBlank() -> error = "Enter a feature name."
                                        exists -> error = "This feature already exists."
                                        // The cap counts standard and custom together. For
                                        // example, 60 checked plus 40 custom makes 100, and no
                                        // more can be added.
                                        customFeatures.size + selectedStandard.size >= 100 -> error = "Maximum feature limit reached."
                                        else -> {
                                            // The null id marks the entry as unsaved, which makes
                                            // it removable and lets the save request send it by
                                            // name.
                                            customFeatures.add(VehicleCustomFeature(null, name))
                                            newFeatureName = ""
                                            error = null
                                            success = null
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(46.dp),
                                enabled = !saving,
                                shape = RoundedCornerShape(11.dp),
                                colors = ButtonDefaults.outlinedButtonColors(containerColor = FeatureSoftBackground, contentColor = FeatureRed),
                                border = BorderStroke(1.dp, FeatureRed)
                            ) { Text("+ ADD ADDITIONAL FEATURE", fontWeight = FontWeight.ExtraBold, fontSize = 12.sp) }
                        }

                        // This note explains why saved features appear locked or read SAVED when
                        // delete permission is missing.
                        if (!permissions.canDelete) {
                            Text(
                                "Previously saved features cannot be removed with your current user permissions.",
                                color = FeatureMuted,
                                fontSize = 11.sp,
                                lineHeight = 17.sp
                            )
                        }

                        // Blank messages are treated as absent, so an empty error or success
                        // string shows no banner.
                        error?.takeIf { it.isNotBlank() }?.let { message ->
                            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = FeatureSelected) {
                                Text(message, modifier = Modifier.padding(13.dp), color = FeatureRed, fontSize = 12.sp, lineHeight = 17.sp)
                            }
                        }
                        success?.takeIf { it.isNotBlank() }?.let { message ->
                            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = Color(0xFFE8F7EE)) {
                                Text(message, modifier = Modifier.padding(13.dp), color = FeatureGreen, fontSize = 12.sp, lineHeight = 17.sp)
                            }
                        }

                        // Saving needs real changes, no save in progress, and at least one of the
                        // three permissions.
                        val canSave = hasChanges && !saving && (permissions.canAdd || permissions.canChange || permissions.canDelete)
                        // If any saved feature was removed, the user must confirm in the dialog
                        // first. Otherwise the list is saved at once.
                        Button(
                            onClick = {
                                if (removedSavedFeatures) showConfirm = true else saveFeatures()
                            },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            enabled = canSave,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = FeatureRed, contentColor = Color.White)
                        ) {
                            // While saving, the label is swapped for a spinner. The button is
                            // disabled by canSave in that time.
                            if (saving) {
                                CircularProgressIndicator(modifier = Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text("SAVE FEATURES", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.3.sp)
                            }
                        }

                        Text(
                            if (hasChanges) "You have unsaved feature changes." else "Feature changes are saved separately from Save Draft and Publish.",
                            color = if (hasChanges) FeatureRed else FeatureMuted,
                            fontSize = 11.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed outside the card, so it can appear while the card is collapsed. An
    // outside tap or back press is ignored while a save runs. The confirm button hides the dialog
    // before saving, and saveFeatures applies its own guards.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { if (!saving) showConfirm = false },
            title = { Text("Confirm feature changes", fontWeight = FontWeight.Bold) },
            text = { Text("You are removing previously saved features. Save the updated feature list for this vehicle?") },
            confirmButton = {
                Button(onClick = {
                    showConfirm = false
                    saveFeatures()
                }, colors = ButtonDefaults.buttonColors(containerColor = FeatureRed)) { Text("SAVE") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("CANCEL") } },
            shape = RoundedCornerShape(18.dp),
            containerColor = Color.White,
            titleContentColor = FeatureBlack,
            textContentColor = FeatureMuted,
            tonalElevation = 0.dp
        )
    }
}

/**
 * Selectable tile for one option. Surface's onClick together with enabled blocks taps on locked or
 * busy tiles. Checked tiles get the red border, tinted fill and a tick box.
 */
@Composable
private fun PremiumFeatureChoice(
    modifier: Modifier = Modifier,
    title: String,
    checked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The minimum height of 78dp keeps the two tiles in a row at the same height when one label
    // wraps.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 78.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = if (checked) FeatureSelected else FeatureFill,
        border = BorderStroke(1.dp, if (checked) FeatureRed else FeatureBorder)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(
                shape = RoundedCornerShape(5.dp),
                color = if (checked) FeatureRed else Color.White,
                border = BorderStroke(1.dp, if (checked) FeatureRed else FeatureBorder)
            ) {
                Box(modifier = Modifier.size(19.dp), contentAlignment = Alignment.Center) {
                    if (checked) Text("✓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Long labels are cut to three lines with an ellipsis, so one option cannot make its
            // row much taller than the rest.
            Text(title, modifier = Modifier.weight(1f), color = FeatureBlack, fontSize = 12.sp, fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal, lineHeight = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Draws a two-stroke caret: collapsed it points down in the muted colour, expanded it points up in
 * red.
 */
@Composable
private fun FeatureChevron(expanded: Boolean) {
    Canvas(modifier = Modifier.size(20.dp)) {
        val stroke = 1.8.dp.toPx()
        // Both strokes meet at x = 0.5 of the width. With expanded true, the outer ends sit at
        // 0.65 of the height and the tip at 0.35, so the caret opens downward and points up.
        // Collapsed, the two values swap.
        val startY = if (expanded) size.height * 0.65f else size.height * 0.35f
        val endY = if (expanded) size.height * 0.35f else size.height * 0.65f
        drawLine(
            color = if (expanded) FeatureRed else FeatureMuted,
            start = Offset(size.width * 0.2f, startY),
            end = Offset(size.width * 0.5f, endY),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = if (expanded) FeatureRed else FeatureMuted,
            start = Offset(size.width * 0.5f, endY),
            end = Offset(size.width * 0.8f, startY),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Feature picking for a car that is not saved yet: everything stays in the caller's draft lists.
 * Standard features already in the draft are shown checked and can be unchecked; additional
 * features are typed in, added with + ADD FEATURE and removed again with REMOVE.
 */
@Composable
internal fun PremiumDraftCarFeaturesSection(
    standardFeatures: List<String>,
    customFeatures: List<String>,
    newFeature: String,
    featureError: String?,
    onToggleStandard: (String, Boolean) -> Unit,
    onNewFeatureChange: (String) -> Unit,
    onAddCustomFeature: () -> Unit,
    onRemoveCustomFeature: (String) -> Unit
) {
    // The standard block, with its heading and divider, is left out when the draft has no standard
    // features.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (standardFeatures.isNotEmpty()) {
            Text("Standard Features", color = FeatureBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Every shown standard feature is drawn as checked. Tapping reports false through
                // onToggleStandard, and the caller decides whether it disappears.
                standardFeatures.chunked(2).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { feature ->
                            PremiumFeatureChoice(
                                modifier = Modifier.weight(1f),
                                title = feature,
                                checked = true,
                                enabled = true,
                                onClick = { onToggleStandard(feature, false) }
                            )
                        }
                        // Same half-width spacer as the saved-car grid, used when there is an odd
                        // number of features.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            HorizontalDivider(color = FeatureBorder)
        }

        Text("Additional Features", color = FeatureBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("Add equipment not included in the standard list.", color = FeatureMuted, fontSize = 11.sp, lineHeight = 16.sp)
        customFeatures.forEach { feature ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = FeatureFill,
                border = BorderStroke(1.dp, FeatureBorder)
            ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(feature, modifier = Modifier.weight(1f), color = FeatureBlack, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Removal is reported by the feature string, so the caller decides how
                    // duplicates with the same text are handled.
                    TextButton(onClick = { onRemoveCustomFeature(feature) }, content = ComposableSingletonsCarFeaturesSection.removeText)
                }
            }
        }

        // The text is fully controlled by the caller. Any non-null featureError puts the field
        // into its error state and shows the message under it.
        OutlinedTextField(
            value = newFeature,
            onValueChange = onNewFeatureChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = ComposableSingletonsCarFeaturesSection.featureNamePlaceholder,
            isError = featureError != null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = FeatureFill,
                unfocusedContainerColor = FeatureFill,
                cursorColor = FeatureRed,
                focusedBorderColor = FeatureRed,
                unfocusedBorderColor = FeatureBorder
            )
        )
        featureError?.let { Text(it, color = FeatureRed, fontSize = 12.sp) }
        // The add button only signals the caller. Reading, checking and clearing newFeature happen
        // outside this composable.
        OutlinedButton(
            onClick = onAddCustomFeature,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(11.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = FeatureSoftBackground),
            border = BorderStroke(1.dp, FeatureRed),
            content = ComposableSingletonsCarFeaturesSection.addFeatureText
        )
    }
}
