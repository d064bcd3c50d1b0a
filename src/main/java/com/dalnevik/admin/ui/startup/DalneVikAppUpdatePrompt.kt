/*
 * Checks a remote version endpoint for a newer build of the app and shows a dialog offering it.
 * Each time resumeCount changes, checkAppUpdate runs on the IO dispatcher: it fetches JSON,
 * compares version_code with the installed version and validates the APK link. The composable
 * keeps the result in state and keeps the dismissed version in saveable state, so an optional
 * update that was dismissed is hidden for that same version, while a mandatory one cannot be
 * dismissed.
 */
package com.dalnevik.admin.ui.startup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalnevik.admin.core.network.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Returns null for a non-200 response, an unavailable flag, a version that is not newer, a
 * rejected link, or any exception.
 */
private fun checkAppUpdate(context: Context): AppRelease? {
    var connection: HttpURLConnection? = null
    return try { connection = (URL((ApiConfig.server ?: "https://updates.example") + "/api/mobile/app/version/").openConnection()
        as HttpURLConnection)
        connection.apply {
        requestMethod = "GET";
        connectTimeout = 8000;
        readTimeout = 8000;
        useCaches = false
        // Redirects are not followed, so a 3xx response fails the 200 check below and yields null.
        instanceFollowRedirects = false
        setRequestProperty("Accept", "application/json")
    }
        if (connection.responseCode != 200) return null
        val payload = JSONObject(connection.inputStream.bufferedReader()
            .use { it.readText() })
        if (!payload.optBoolean("available", false)) return null
        // A missing version_code reads as 0, which the comparison below rejects.
        val remoteVersion = payload.optLong("version_code", 0L)
        // From API 28 the long version code is used; older devices fall back to the deprecated int
        // field.
        val currentVersion = context.packageManager.getPackageInfo(context.packageName,
            0).let { info ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else
                @Suppress("DEPRECATION") info.versionCode.toLong()
        }
        // Equal versions count as not newer: remote 42 against installed 42 returns null.
        if (remoteVersion <= currentVersion) return null
        val download = payload.optString("apk_url")
        val uri = Uri.parse(download)
        // Only accept an official APK link on the update host, without query or fragment.
        val apkPath = Regex("/downloads/app-staff-v[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")
        // For example, https on this host with path /downloads/app-staff-v1.2.3.apk passes, while
        // http, any other host, or a trailing ?x=1 is rejected.
        if (uri.scheme != "https" || uri.authority != "updates.example" || uri.path. let {
                it?. matches(apkPath) != true } || uri.query != null || uri.fragment != null) return null
        AppRelease(remoteVersion, payload.optString("version_name"), download, payload.optString(
            "release_notes"), payload.optBoolean("mandatory", false))
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every path, including the early returns, so the connection is always released.
        connection?.disconnect()
    } }

@Composable
fun DalneVikAppUpdatePrompt(resumeCount: Int) {
    val context = LocalContext.current
    val update = remember { mutableStateOf<AppRelease?>(null) }
    // A value of 0 means nothing has been dismissed yet.
    val dismissedVersion = rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(resumeCount) {
        // Clears the result only for an optional release whose code equals the dismissed one. A
        // mandatory release is always kept.
        update.value = withContext(Dispatchers.IO) { checkAppUpdate(context) }.takeUnless {
            it != null && !it.mandatory && it.versionCode == dismissedVersion.intValue.toLong()
        }
    }
    // With no pending release, nothing is drawn.
    val release = update.value ?: return
    AlertDialog(onDismissRequest = {
        if (!release.mandatory) {
            dismissedVersion.intValue =
                release.versionCode.toInt(); update.value = null
        }
    }, confirmButton = {
        TextButton(onClick = {
            try {
                // If the link cannot be opened, the exception is swallowed and the dialog remains.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    release.downloadUrl)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (_: Exception) {}
        }, content = ComposableSingletonsDalneVikAppUpdatePrompt.updateNowText)
    }, dismissButton = { if (!release.mandatory) { TextButton(onClick =
        { dismissedVersion.intValue = release.versionCode.toInt(); update.value = null },
        content = ComposableSingletonsDalneVikAppUpdatePrompt.laterText) } },
        title = ComposableSingletonsDalneVikAppUpdatePrompt.updateDialogTitle, text = { Column {
        Text("Version ${release.versionName} is available.")
        // The notes and their spacer appear only when the notes are not blank.
        if (release.releaseNotes.isNotBlank()) { Spacer(
            modifier = Modifier.height(12.dp)); Text(release.releaseNotes) }
        Spacer(modifier = Modifier.height(12.dp)); Text("Download the official update and approve installation on your Android device.") } })
}
