package com.dalnevik.admin.ui.inventory

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.CarAdditionalCostApi
import com.dalnevik.admin.core.network.CarCostReadResult
import com.dalnevik.admin.core.network.InventoryCar
import com.dalnevik.admin.core.network.InventoryPermissions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A stock status change picked on a car card, held until the user confirms it.
 */
data class PendingStockChange(
    val car: InventoryCar,
    val status: String,
)

// Readers and writers of the inventory screen's state holders, used by ItemContent.
internal fun dalneVikInventoryScreenPermissions(permissions: MutableState<InventoryPermissions>): InventoryPermissions = permissions.value

internal fun dalneVikInventoryScreenActionRights(actionRights: MutableState<JSONObject>): JSONObject = actionRights.value

internal fun dalneVikInventoryScreenUpdatingStatus(updatingStatus: MutableState<Boolean>): Boolean = updatingStatus.value

internal fun dalneVikInventoryScreenSetStockActionError(stockActionError: MutableState<String?>, value: String?) {
    stockActionError.value = value
}

internal fun dalneVikInventoryScreenSetStockActionSuccess(stockActionSuccess: MutableState<String?>, value: String?) {
    stockActionSuccess.value = value
}

internal fun dalneVikInventoryScreenSetPendingStatusChange(pendingStatusChange: MutableState<PendingStockChange?>, value: PendingStockChange?) {
    pendingStatusChange.value = value
}

/**
 * Opens the Mark Vehicle Sold dialog for vehicle with an empty price and today's date, then loads
 * the car's Additional Cost into it. The cost part shows only once loaded; a failed load leaves it
 * hidden and sets the warning instead.
 */
internal fun dalneVikInventoryScreenOpenSaleWithAdditionalCost(
    scope: CoroutineScope,
    soldPrice: MutableState<String>,
    soldDate: MutableState<String>,
    stockActionError: MutableState<String?>,
    saleAdditionalCost: MutableState<String>,
    saleOriginalCost: MutableState<String>,
    saleCostLoaded: MutableState<Boolean>,
    saleCostVisible: MutableState<Boolean>,
    saleCostEditable: MutableState<Boolean>,
    saleCostWarning: MutableState<String>,
    pendingSale: MutableState<InventoryCar?>,
    context: Context,
    accessToken: String?,
    vehicle: InventoryCar,
) {
    soldPrice.value = ""
    soldDate.value = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    stockActionError.value = null
    saleAdditionalCost.value = ""
    saleOriginalCost.value = ""
    saleCostLoaded.value = false
    saleCostVisible.value = false
    saleCostEditable.value = false
    saleCostWarning.value = ""
    pendingSale.value = vehicle
    scope.launch {
        when (val result = CarAdditionalCostApi.fetch(context, accessToken, vehicle.id)) {
            is CarCostReadResult.Success -> {
                saleAdditionalCost.value = result.amount
                saleOriginalCost.value = result.amount
                saleCostEditable.value = result.canEdit
                saleCostVisible.value = true
            }
            is CarCostReadResult.Error -> saleCostWarning.value = result.message
        }
        saleCostLoaded.value = true
    }
}

/**
 * Opens the Additional Cost editor for vehicle and loads its current amount and edit right.
 */
internal fun dalneVikInventoryScreenOpenCostEditor(
    scope: CoroutineScope,
    pendingCostCar: MutableState<InventoryCar?>,
    costEditAmount: MutableState<String>,
    costEditLoaded: MutableState<Boolean>,
    costEditEditable: MutableState<Boolean>,
    costEditError: MutableState<String>,
    context: Context,
    accessToken: String?,
    vehicle: InventoryCar,
) {
    costEditAmount.value = ""
    costEditLoaded.value = false
    costEditEditable.value = false
    costEditError.value = ""
    pendingCostCar.value = vehicle
    scope.launch {
        when (val result = CarAdditionalCostApi.fetch(context, accessToken, vehicle.id)) {
            is CarCostReadResult.Success -> {
                costEditAmount.value = result.amount
                costEditEditable.value = result.canEdit
            }
            is CarCostReadResult.Error -> costEditError.value = result.message
        }
        costEditLoaded.value = true
    }
}
