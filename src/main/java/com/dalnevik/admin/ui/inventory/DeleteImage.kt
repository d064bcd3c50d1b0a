package com.dalnevik.admin.ui.inventory

import android.content.Context
import com.dalnevik.admin.core.network.CarImagesApi
import com.dalnevik.admin.core.network.VehicleImagesResult

// Deletes the main photo or a gallery photo, depending on the target's kind.
internal suspend fun deleteImage(
    target: ImageDeleteTarget,
    context: Context,
    accessToken: String,
    carId: Long,
): VehicleImagesResult = if (target.kind == "main") {
    CarImagesApi.deleteMain(context, accessToken, carId)
} else {
    // Any kind other than "main" counts as gallery; a missing imageId is sent as -1.
    CarImagesApi.deleteGallery(context, accessToken, carId, target.imageId ?: -1L)
}
