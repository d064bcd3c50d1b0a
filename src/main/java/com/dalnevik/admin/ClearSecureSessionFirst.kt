package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

/**
 * Same call as clearSecureSessionSecond.
 */
suspend fun clearSecureSessionFirst(context: Context) {
    DalneVikSecureSessionStore.clear(context)
}
