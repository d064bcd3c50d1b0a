package com.dalnevik.admin

import android.content.Context

import com.dalnevik.admin.core.security.DalneVikSecureSessionStore

private suspend fun MainActivity.persistSessionToken(
    context: Context,
    tokenToRemember: String?
) {
    // A null token is passed through to the store as is.
    DalneVikSecureSessionStore.save(context, tokenToRemember)
}
