package com.dalnevik.admin.ui.inventory

import android.content.Context
import android.net.Uri
import com.dalnevik.admin.core.network.CarImagesApi
import com.dalnevik.admin.core.network.VehicleImagesResult

// Uploads the picked image as the car's main photo.
internal suspend fun uploadMainImage(
    context: Context,
    accessToken: String,
    carId: Long,
    uri: Uri,
): VehicleImagesResult = CarImagesApi.uploadMain(context, accessToken, carId, uri)
