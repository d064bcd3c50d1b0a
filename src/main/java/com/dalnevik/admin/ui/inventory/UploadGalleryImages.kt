/*
 * Uploads the given image URIs to the car's gallery by passing them all to
 * CarImagesApi.uploadGallery in one call and returning its result unchanged.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context
import android.net.Uri
import com.dalnevik.admin.core.network.CarImagesApi
import com.dalnevik.admin.core.network.VehicleImagesResult

internal suspend fun uploadGalleryImages(
    context: Context,
    accessToken: String,
    carId: Long,
    uris: List<Uri>,
): VehicleImagesResult = CarImagesApi.uploadGallery(context, accessToken, carId, uris)
