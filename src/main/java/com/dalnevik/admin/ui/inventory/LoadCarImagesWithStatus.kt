package com.dalnevik.admin.ui.inventory

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.VehicleImagesData
import java.util.concurrent.CancellationException

// Reloads the car's photographs and shows a message if that fails; cancellation is passed on.
internal suspend fun loadCarImagesWithStatus(
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    context: Context,
    accessToken: String,
    carId: Long,
    images: MutableState<VehicleImagesData?>,
) {
    loading.value = true
    message.value = null // clear previous message
    // Cancellation is rethrown so the coroutine stops; any other exception becomes a fixed message
    // and is not passed on.
    try {
        refreshImages(context, accessToken, carId, { images.value = it }, { message.value = it })
    } catch (e: CancellationException) { throw e }
    catch (_: Exception) { message.value = "Unable to load vehicle photographs." }
    finally { loading.value = false }
}
