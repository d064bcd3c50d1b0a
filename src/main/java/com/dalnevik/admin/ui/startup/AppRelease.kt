/*
 * Describes one app release: version, download location, notes and whether updating is required.
 */
package com.dalnevik.admin.ui.startup

internal data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val mandatory: Boolean,
)
