/*
 * Reads the saved refresh token via DalneVikSecureSessionStore; may return null.
 */
package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

suspend fun loadSavedRefreshToken(context: Context): String? {
    return DalneVikSecureSessionStore.load(context)
}
