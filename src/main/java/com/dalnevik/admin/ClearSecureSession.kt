/*
 * Suspends while DalneVikSecureSessionStore.clear runs for the given context; nothing else happens
 * here.
 */
package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

/**
 * Same call as clearExpiredSession.
 */
suspend fun clearSecureSession(context: Context) {
    DalneVikSecureSessionStore.clear(context)
}
