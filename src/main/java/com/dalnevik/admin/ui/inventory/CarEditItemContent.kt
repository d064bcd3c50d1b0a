/*
 * Renders one section of the car edit form as a lazy-list item, picking the content by the
 * section's number string. A caller builds one instance with all the hoisted form state, then
 * calls it with an index for each item. Section "05" shows feature editing, "08" shows image
 * picking, and every other section shows the form fields whose names it lists. All variants share
 * the same expansion list, so expanding or collapsing writes into one list that every item reads.
 */
package com.dalnevik.admin.ui.inventory

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalnevik.admin.core.network.VehicleFormDefinition

/**
 * Every mutable field is Compose snapshot state owned by the caller, so edits made by any section
 * are seen by the others and trigger recomposition.
 */
class CarEditItemContent(
    private val items: List<VehicleFormSection>,
    private val expandedSections: SnapshotStateList<String>,
    private val carId: Long?,
    private val accessToken: String,
    private val currentForm: VehicleFormDefinition,
    private val values: SnapshotStateMap<String, String>,
    private val validationErrors: SnapshotStateMap<String, String>,
    private val invalidFieldRequester: BringIntoViewRequester,
    private val firstInvalidFieldState: MutableState<String?>,
    private val draftStandardFeatures: SnapshotStateList<String>,
    private val draftCustomFeatures: SnapshotStateList<String>,
    private val draftNewFeatureState: MutableState<String>,
    private val draftFeatureInputErrorState: MutableState<String?>,
    private val draftGalleryImages: SnapshotStateList<Uri>,
    private val draftMainPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val draftMainImageState: MutableState<Uri?>,
    private val draftGalleryPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val imagePickErrorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws instead of rendering.
        val section = items[index]
        // A section counts as expanded while its number is in the list; reading it during
        // composition makes this item recompose when the list changes.
        val expanded = expandedSections.contains(section.number)
        // Keyed on the list and section, so the same action object is reused across recompositions
        // until either of them changes.
        val onToggleSection = remember(expandedSections, section) {
            ToggleSectionAction(
                expandedSections = expandedSections,
                section = section,
            )
        }
        when (section.number) {
            "05" -> {
                // With no car id, features are edited in the local draft lists; once an id exists,
                // the section gets the token and id instead.
                if (carId == null) {
                    PremiumStandaloneSection(
                        section = section,
                        expanded = expanded,
                        onToggle = onToggleSection,
                        content = { PremiumDraftFeaturesContent(
                            draftStandardFeatures = draftStandardFeatures,
                            draftCustomFeatures = draftCustomFeatures,
                            draftNewFeature = draftNewFeatureState,
                            draftFeatureInputError = draftFeatureInputErrorState,
                        )() },
                    )
                } else {
                    // carId is smart-cast to Long here because the null case was handled above.
                    DalneVikCarFeaturesSection(
                        accessToken = accessToken,
                        carId = carId,
                        expanded = expanded,
                        onToggle = onToggleSection,
                    )
                }
            }

            "08" -> {
                // The gallery is shown whether or not carId is null, and carId is passed through
                // as is.
                PremiumStandaloneSection(
                    section = section,
                    expanded = expanded,
                    onToggle = onToggleSection,
                    content = { GalleryImagesContent(
                        carId = carId,
                        draftGalleryImages = draftGalleryImages,
                        draftMainPicker = draftMainPicker,
                        draftMainImage = draftMainImageState,
                        draftGalleryPicker = draftGalleryPicker,
                        accessToken = accessToken,
                        imagePickError = imagePickErrorState,
                        saving = savingState,
                    )() },
                )
            }

            else -> {
                // Keeps the form's field order, not the order of fieldNames: with fieldNames [b,
                // a] and fields [a, b, c], the result is [a, b].
                val fields = currentForm.fields.filter { it.name in section.fieldNames }
                // Returning early emits nothing, so a section with no matching fields takes no
                // space in the list.
                if (fields.isEmpty()) return
                // firstInvalidFieldState.value is read here, so a change to the first invalid
                // field recomposes this item.
                PremiumVehicleFormSection(
                    section = section,
                    fields = fields,
                    values = values,
                    brands = currentForm.brands,
                    models = currentForm.models,
                    stockId = currentForm.stockId,
                    expanded = expanded,
                    onToggle = onToggleSection,
                    validationErrors = validationErrors,
                    firstInvalidField = firstInvalidFieldState.value,
                    invalidFieldRequester = invalidFieldRequester,
                    invalidFieldHandler = remember(values, validationErrors, firstInvalidFieldState) {
                        // Remembered on the three state holders, so the handler survives
                        // recomposition and is rebuilt only when one of them is replaced.
                        VehicleFieldChangeHandler(
                            values = values,
                            validationErrors = validationErrors,
                            firstInvalidField = firstInvalidFieldState,
                        )
                    },
                )
            }
        }
    }
}
