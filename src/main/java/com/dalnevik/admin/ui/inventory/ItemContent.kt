/*
 * Renders one row of the inventory lazy list. It takes the car at the given index and reads the
 * current permissions, action rights and updating flag from the shared state holders. It then
 * passes them, with five callbacks, to InventoryCarCard. Each callback is kept in a remembered
 * slot of the composer and rebuilt only when the inputs it is keyed on report a change, so later
 * recompositions hand the card the same lambda instances. The status, sale and cost-edit callbacks
 * write into the shared MutableState fields, clearing messages and setting pending state for other
 * code to act on. The remember blocks must run in the same order on every execution, because each
 * rememberedValue call reads the next slot in turn.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dalnevik.admin.core.network.InventoryCar
import com.dalnevik.admin.core.network.InventoryPermissions

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Content of one inventory list item: renders an [InventoryCarCard] for the car at the given index,
 * with its click and stock-action callbacks remembered across recompositions.
 */
class ItemContent(
    val items: List<InventoryCar>,
    val onCarClick: (Long) -> Unit,
    val onEditCarClick: (Long) -> Unit,
    val scope: CoroutineScope,
    val context: Context,
    val accessToken: String?,
    val permissions: MutableState<InventoryPermissions>,
    val actionRights: MutableState<JSONObject>,
    val updatingStatus: MutableState<Boolean>,
    val stockActionError: MutableState<String?>,
    val stockActionSuccess: MutableState<String?>,
    val pendingStatusChange: MutableState<PendingStockChange?>,
    val soldPrice: MutableState<String>,
    val soldDate: MutableState<String>,
    val saleAdditionalCost: MutableState<String>,
    val saleOriginalCost: MutableState<String>,
    val saleCostLoaded: MutableState<Boolean>,
    val saleCostVisible: MutableState<Boolean>,
    val saleCostEditable: MutableState<Boolean>,
    val saleCostWarning: MutableState<String>,
    val pendingSale: MutableState<InventoryCar?>,
    val pendingCostCar: MutableState<InventoryCar?>,
    val costEditAmount: MutableState<String>,
    val costEditLoaded: MutableState<Boolean>,
    val costEditEditable: MutableState<Boolean>,
    val costEditError: MutableState<String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * The remembered values come back typed as Any?, so they are cast to their function types when
     * passed to the card.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Attaches tooling source information to the current group; the string is passed through
        // as is and has no effect on what is rendered.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Compose change flags: bits 1-2 for the item scope, bits 4-5 for the index
        var dirty: Int = changed
        // When the caller left both scope bits clear, the composer is asked directly: 4 is
        // recorded if itemScope differs from last time, otherwise 2.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        // The same check for the index, recording 32 if it changed and 16 if not.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146 exactly. For example, with
        // changed = 0, an unchanged scope and an unchanged index, dirty becomes 2 | 16 = 18, and
        // 18 and 147 = 18, so the body still runs.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            // Trace events are emitted only while a trace is active, and the end event at the
            // bottom is guarded the same way so the two stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index must be within items; an out-of-range index makes the list lookup throw.
            val car: InventoryCar = this.items[index]
            // Paired with endReplaceGroup below, this group holds this item's remembered callbacks
            // together.
            composer.startReplaceGroup(1551283139)
            sourceInformation(
                composer,
                "CN(car)*710@26767L22,711@26825L26,712@26890L218,717@27143L144,721@27328L132,705@26543L935:CarsInventoryScreen.kt#seet1c"
            )

            // These are read again on every execution and passed to the card as plain values, so
            // the card sees the latest permissions and flags.
            val permissions: InventoryPermissions = dalneVikInventoryScreenPermissions(this.permissions)
            val actionRights: JSONObject = dalneVikInventoryScreenActionRights(this.actionRights)
            val isUpdatingStatus: Boolean = dalneVikInventoryScreenUpdatingStatus(this.updatingStatus)

            sourceInformationMarkerStart(composer, 604236975, "CC(remember):CarsInventoryScreen.kt#9igjgp")
            // The non-short-circuit or makes both changed calls run every time. Each call records
            // its value in the composer, so skipping one would shift the slots that later
            // comparisons read.
            val clickChanged = composer.changed(this.onCarClick) or composer.changed(car)
            var onClick: Any? = composer.rememberedValue()
            if (clickChanged || onClick === Composer.Empty) {
                // The lambda captures the car object, so a different car at this index fails the
                // changed check and produces a lambda with the new id.
                onClick = { this.onCarClick(car.id) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 604238835, "CC(remember):CarsInventoryScreen.kt#9igjgp")
            val editClickChanged = composer.changed(this.onEditCarClick) or composer.changed(car)
            var onEditClick: Any? = composer.rememberedValue()
            if (editClickChanged || onEditClick === Composer.Empty) {
                onEditClick = { this.onEditCarClick(car.id) }
                composer.updateRememberedValue(onEditClick)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 604241107, "CC(remember):CarsInventoryScreen.kt#9igjgp")
            // No inputs are compared here, so the lambda is created on the first execution of this
            // slot and then reused unchanged.
            var onStatusChange: Any? = composer.rememberedValue()
            if (onStatusChange === Composer.Empty) {
                // Both messages are cleared before the pending change is set, so the confirmation
                // for vehicle and next starts without a stale error or success text.
                onStatusChange = { vehicle: InventoryCar, next: String ->
                    dalneVikInventoryScreenSetStockActionError(this.stockActionError, null)
                    dalneVikInventoryScreenSetStockActionSuccess(this.stockActionSuccess, null)
                    dalneVikInventoryScreenSetPendingStatusChange(this.pendingStatusChange, PendingStockChange(vehicle, next))
                }
                composer.updateRememberedValue(onStatusChange)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 604249129, "CC(remember):CarsInventoryScreen.kt#9igjgp")
            // Scope and context are compared by identity and the access token by equality; any
            // difference rebuilds the sale callback.
            val saleChanged = composer.changedInstance(this.scope) or composer.changedInstance(this.context) or
                composer.changed(this.accessToken)
            var onSaleClick: Any? = composer.rememberedValue()
            if (saleChanged || onSaleClick === Composer.Empty) {
                // Only the success message is cleared here; the error holder is handed to the sale
                // helper together with all the sale form fields.
                onSaleClick = { vehicle: InventoryCar ->
                    dalneVikInventoryScreenSetStockActionSuccess(this.stockActionSuccess, null)
                    dalneVikInventoryScreenOpenSaleWithAdditionalCost(
                        this.scope,
                        this.soldPrice,
                        this.soldDate,
                        this.stockActionError,
                        this.saleAdditionalCost,
                        this.saleOriginalCost,
                        this.saleCostLoaded,
                        this.saleCostVisible,
                        this.saleCostEditable,
                        this.saleCostWarning,
                        this.pendingSale,
                        this.context,
                        this.accessToken,
                        vehicle
                    )
                }
                composer.updateRememberedValue(onSaleClick)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 604255037, "CC(remember):CarsInventoryScreen.kt#9igjgp")
            // Keyed on the same three inputs as the sale callback.
            val costEditChanged = composer.changedInstance(this.scope) or composer.changedInstance(this.context) or
                composer.changed(this.accessToken)
            var onCostEditClick: Any? = composer.rememberedValue()
            if (costEditChanged || onCostEditClick === Composer.Empty) {
                // Clears the success message, then hands the cost-edit state holders and the
                // tapped vehicle to the cost editor helper.
                onCostEditClick = { vehicle: InventoryCar ->
                    dalneVikInventoryScreenSetStockActionSuccess(this.stockActionSuccess, null)
                    dalneVikInventoryScreenOpenCostEditor(
                        this.scope,
                        this.pendingCostCar,
                        this.costEditAmount,
                        this.costEditLoaded,
                        this.costEditEditable,
                        this.costEditError,
                        this.context,
                        this.accessToken,
                        vehicle
                    )
                }
                composer.updateRememberedValue(onCostEditClick)
            }
            sourceInformationMarkerEnd(composer)

            // Each cast matches the lambda stored in its slot above: a no-argument click, a (car,
            // status) status change, and single-car sale and cost-edit actions.
            InventoryCarCard(
                car = car,
                permissions = permissions,
                actionRights = actionRights,
                isUpdatingStatus = isUpdatingStatus,
                onClick = onClick as () -> Unit,
                onEditClick = onEditClick as () -> Unit,
                onStatusChange = onStatusChange as (InventoryCar, String) -> Unit,
                onSaleClick = onSaleClick as (InventoryCar) -> Unit,
                onCostEditClick = onCostEditClick as (InventoryCar) -> Unit,
                composer,
                1572864
            )
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // Returning here keeps skipToGroupEnd from running after the body has composed the
            // card.
            return
        }
        // When execution is skipped, the previous output and remembered slots of this item are
        // left as they were.
        composer.skipToGroupEnd()
    }
}
