/*
 * Saves the given refresh token, which may be null, through DalneVikSecureSessionStore.
 */
package com.dalnevik.admin

import android.content.Context

import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

internal suspend fun storeRefreshToken(
    context: Context,
    tokenToRemember: String?
) {
    DalneVikSecureSessionStore.save(context, tokenToRemember)
}
