/*
 * Wraps a save-management call as a no-argument function, so it can be handed over as a click
 * handler. Every field it holds is passed unchanged to saveManagement on each call.
 */
package com.dalnevik.admin.ui.enquiries

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveManagementAction(
    private val scope: CoroutineScope,
    private val selectedIdDelegate: MutableState<Long>,
    private val busyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>,
    private val context: Context,
    private val accessToken: String,
    private val staffIdDelegate: MutableState<Long>,
    private val notesDelegate: MutableState<String>,
    private val messageDelegate: MutableState<String>,
    private val detailDelegate: MutableState<JSONObject?>,
    private val pageDelegate: MutableIntState,
    private val reloadDelegate: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed themselves, not their values, so saveManagement sees the
        // current state at click time. The access token, however, is a plain string fixed when
        // this object is built.
        saveManagement(scope, selectedIdDelegate, busyDelegate, errorDelegate, context, accessToken, staffIdDelegate, notesDelegate, messageDelegate, detailDelegate, pageDelegate, reloadDelegate)
    }
}
