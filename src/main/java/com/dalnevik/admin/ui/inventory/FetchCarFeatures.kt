package com.dalnevik.admin.ui.inventory

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalnevik.admin.core.network.CarFeaturesApi
import com.dalnevik.admin.core.network.VehicleCustomFeature
import com.dalnevik.admin.core.network.VehicleFeaturesData
import com.dalnevik.admin.core.network.VehicleFeaturesResult

// Shows the loading state while the car's features are read, and always clears it afterwards.
suspend fun fetchCarFeatures(
    loading: MutableState<Boolean>,
    context: Context,
    accessToken: String,
    carId: Long,
    error: MutableState<String?>,
    selectedStandard: SnapshotStateList<String>,
    customFeatures: SnapshotStateList<VehicleCustomFeature>,
    data: MutableState<VehicleFeaturesData?>,
    originalStandard: MutableState<List<String>>,
    originalCustom: MutableState<List<VehicleCustomFeature>>,
) {
    // Set before the call so the loading state covers the whole read, including any time
    // loadFeatures spends failing.
    loading.value = true
    // The finally resets loading even on an exception or cancellation, which still reaches the
    // caller.
    try {
        loadFeatures(context, accessToken, carId, error, selectedStandard, customFeatures, data, originalStandard, originalCustom)
    } finally {
        loading.value = false
    }
}

/**
 * Reads the car's features and, on success, puts the server's lists into the editable lists and
 * the saved baselines (copies, so later edits leave the baselines alone). On failure the error is
 * set and data keeps its previous value.
 */
internal suspend fun loadFeatures(
    context: Context,
    accessToken: String,
    carId: Long,
    error: MutableState<String?>,
    selectedStandard: SnapshotStateList<String>,
    customFeatures: SnapshotStateList<VehicleCustomFeature>,
    data: MutableState<VehicleFeaturesData?>,
    originalStandard: MutableState<List<String>>,
    originalCustom: MutableState<List<VehicleCustomFeature>>,
) {
    error.value = null
    when (val result = CarFeaturesApi.load(context, accessToken, carId)) {
        is VehicleFeaturesResult.Success -> {
            data.value = result.data
            selectedStandard.clear()
            selectedStandard.addAll(result.data.selectedStandard)
            customFeatures.clear()
            customFeatures.addAll(result.data.customFeatures)
            originalStandard.value = result.data.selectedStandard.toList()
            originalCustom.value = result.data.customFeatures.toList()
        }
        is VehicleFeaturesResult.Error -> error.value = result.message
    }
}
