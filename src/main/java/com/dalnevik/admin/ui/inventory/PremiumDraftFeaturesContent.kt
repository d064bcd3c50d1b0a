/*
 * Connects the draft feature section to state the caller owns. Standard features are switched in
 * and out of one list. A typed name must pass three checks before it joins the custom list.
 * Editing the name clears any shown error, and a successful add resets both the input and the
 * error.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PremiumDraftFeaturesContent(
    private val draftStandardFeatures: SnapshotStateList<String>,
    private val draftCustomFeatures: SnapshotStateList<String>,
    private val draftNewFeature: MutableState<String>,
    private val draftFeatureInputError: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        PremiumDraftCarFeaturesSection(
            standardFeatures = draftStandardFeatures,
            customFeatures = draftCustomFeatures,
            newFeature = draftNewFeature.value,
            featureError = draftFeatureInputError.value,
            onToggleStandard = StandardFeatureToggle@{ feature, checked ->
                if (checked) {
                    // Keeps the standard list free of duplicates when checked is reported for a
                    // feature that is already in it.
                    if (feature !in draftStandardFeatures) {
                        draftStandardFeatures.add(feature)
                    }
                } else {
                    draftStandardFeatures.remove(feature)
                }
            },
            onNewFeatureChange = DraftFeatureNameChange@{ value ->
                draftNewFeature.value = value
                // Typing removes the previous validation message at once, before the next add
                // attempt.
                draftFeatureInputError.value = null
            },
            onAddCustomFeature = addFeature@{
                // The name is trimmed first, so " ABS " is checked and stored as "ABS", and input
                // of only spaces hits the blank check.
                val feature = draftNewFeature.value.trim()
                when {
                    feature.isBlank() -> {
                        draftFeatureInputError.value = "Enter a feature name."
                        return@addFeature
                    }

                    // Length counts after trimming, so 150 characters pass and 151 are rejected.
                    feature.length > 150 -> {
                        draftFeatureInputError.value = "Maximum 150 characters."
                        return@addFeature
                    }
                    // Duplicates are matched case-insensitively across standard and custom features
                    (draftStandardFeatures + draftCustomFeatures).any { it.equals(feature, ignoreCase = true) } -> {
                        // For example, "abs" is rejected when "ABS" is already a standard or
                        // custom feature.
                        draftFeatureInputError.value = "Feature already selected."
                        return@addFeature
                    }
                }
                // Reached only when no check returned early, and the trimmed value is stored
                // rather than the raw input.
                draftCustomFeatures.add(feature)
                draftNewFeature.value = ""
                draftFeatureInputError.value = null
            },
            onRemoveCustomFeature = draftCustomFeatures::remove
        )
    }
}
