/*
 * Chooses how vehicle images are edited. A car with no id yet keeps its chosen images in draft
 * state that the caller owns. A car with an id shows the images section for that car. The class
 * only reads and writes the state and launchers it is given.
 */
package com.dalnevik.admin.ui.inventory

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class GalleryImagesContent(
    private val carId: Long?,
    private val draftGalleryImages: SnapshotStateList<Uri>,
    private val draftMainPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val draftMainImage: MutableState<Uri?>,
    private val draftGalleryPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val accessToken: String,
    private val imagePickError: MutableState<String?>,
    private val saving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // A car that has no id yet picks its images locally; an existing car uses the images section
        if (carId == null) {
            InitialVehicleImagesPicker(
                mainImageUri = draftMainImage.value,
                galleryImageUris = draftGalleryImages,
                imagePickError = imagePickError.value,
                enabled = !saving.value,
                onPickMain = { draftMainPicker.launch("image/*") },
                onClearMain = { draftMainImage.value = null },
                onAddGallery = { draftGalleryPicker.launch("image/*") },
                onRemoveGallery = draftGalleryImages::remove
            )
        } else {
            // carId smart-casts to a non-null Long here because it is a private val checked by the
            // if above.
            DalneVikCarImagesSection(accessToken, carId, false)
        }
    }
}
