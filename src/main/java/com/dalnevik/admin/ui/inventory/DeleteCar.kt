/*
 * Asks the server to delete one vehicle and mirrors the outcome into Compose state. On success it
 * closes the confirmation, clears the typed stock ID and navigates back. A returned or thrown
 * error lands in deleteError instead.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.CarDeleteResult
import com.dalnevik.admin.core.network.CarDetailApi
import java.util.concurrent.CancellationException

internal suspend fun deleteCar(
    context: Context,
    accessToken: String,
    carId: Long,
    targetStockId: String,
    onBackClick: () -> Unit,
    showDeleteConfirmation: MutableState<Boolean>,
    deleteStockIdInput: MutableState<String>,
    deleteError: MutableState<String?>,
    deleting: MutableState<Boolean>
) {
    try {
        when (
            val result = CarDetailApi.deleteVehicle(
                context,
                accessToken,
                carId,
                targetStockId
            )
        ) {
            is CarDeleteResult.Success -> {
                showDeleteConfirmation.value = false
                deleteStockIdInput.value = ""
                onBackClick()
            }
            is CarDeleteResult.Error -> deleteError.value = result.message
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being shown as a delete
        // error.
        throw cancelled
    } catch (exception: Exception) {
        deleteError.value = exception.message ?: "Unable to confirm deletion. Check inventory before retrying."
    } finally {
        // Runs on every exit, cancellation included, so the busy flag is always cleared.
        deleting.value = false
    }
}
