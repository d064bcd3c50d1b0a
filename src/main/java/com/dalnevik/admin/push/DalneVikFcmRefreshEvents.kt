/*
 * Keeps a process-wide counter, starting at zero, that update raises atomically by one per
 * reported token change; observers react to each new value.
 */
package com.dalnevik.admin.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object DalneVikFcmRefreshEvents {
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    fun notifyTokenChanged() {
        _revision.update { it + 1 }
    }
}
