package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

/**
 * Validity here is exactly what markOpened reports; nothing else is checked.
 */
private suspend fun sessionValid(context: Context): Boolean {
    return DalneVikSecureSessionStore.markOpened(context)
}
