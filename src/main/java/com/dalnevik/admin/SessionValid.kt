/*
 * Delegates session validity to the secure session store's markOpened result.
 */
package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

internal suspend fun isSessionValid(context: Context): Boolean {
    return DalneVikSecureSessionStore.markOpened(context)
}
