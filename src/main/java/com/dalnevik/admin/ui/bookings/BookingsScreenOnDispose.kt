/*
 * Effect result that clears the navigation lock by passing false whenever the effect is disposed.
 */
package com.dalnevik.admin.ui.bookings

import androidx.compose.runtime.DisposableEffectResult

class BookingsScreenOnDispose(
    private val onNavigationLocked: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onNavigationLocked(false)
    }
}
