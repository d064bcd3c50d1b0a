package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

/**
 * Same call as clearSecureSessionFirst.
 */
suspend fun clearSecureSessionSecond(context: Context) {
    DalneVikSecureSessionStore.clear(context)
}
