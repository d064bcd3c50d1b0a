/*
 * Unpublishes a vehicle through CarDetailApi and reports the outcome through Compose state. The
 * server's message goes to actionMessage on success or to actionError on failure, and the
 * unpublishing flag is cleared on every exit.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.CarDetailApi
import com.dalnevik.admin.core.network.CarUnpublishResult
import java.util.concurrent.CancellationException

internal suspend fun unpublishCar(
    context: Context,
    accessToken: String,
    carId: Long,
    actionMessage: MutableState<String?>,
    refreshKey: MutableIntState,
    actionError: MutableState<String?>,
    unpublishing: MutableState<Boolean>
) {
    try {
        when (val result = CarDetailApi.unpublish(context, accessToken, carId)) {
            is CarUnpublishResult.Success -> {
                actionMessage.value = result.message
                // Incrementing gives anything keyed on refreshKey a new value, so it recomputes
                // after the change.
                refreshKey.intValue += 1
            }
            is CarUnpublishResult.Error -> actionError.value = result.message
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than reported as an error.
        throw cancelled
    } catch (exception: Exception) {
        actionError.value = exception.message ?: "Unable to unpublish vehicle."
    } finally {
        unpublishing.value = false
    }
}
