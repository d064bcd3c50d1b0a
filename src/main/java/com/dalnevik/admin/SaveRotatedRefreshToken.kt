/*
 * Hands a rotated refresh token to DalneVikSecureSessionStore.saveRotated for storage, suspending
 * until it returns.
 */
package com.dalnevik.admin

import android.content.Context
import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

suspend fun saveRotatedRefreshToken(context: Context, updatedRefreshToken: String) {
    DalneVikSecureSessionStore.saveRotated(context, updatedRefreshToken)
}
