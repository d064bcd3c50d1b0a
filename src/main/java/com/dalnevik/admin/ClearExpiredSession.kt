/*
 * Delegates session clearing to DalneVikSecureSessionStore.clear, suspending until that call
 * returns.
 */
package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

/**
 * Same call as clearSecureSession.
 */
suspend fun clearExpiredSession(context: Context) {
    DalneVikSecureSessionStore.clear(context)
}
