/*
 * Shows and edits the signed-in staff member's profile, with all state remembered inside
 * MyProfilePage. A LaunchedEffect loads the profile whenever accessToken or the profileReload
 * counter changes, and the Refresh button increments that counter. photoRevision makes
 * ProfilePhoto download the image again even when its URL is unchanged. The form fields are
 * separate states filled through populateForm from a loaded profile. Saving, photo upload, photo
 * removal and password change each run in the screen's coroutine scope through helpers that share
 * the busy, message and error states. When the password helper invokes its callback, a sign-in
 * prompt replaces the whole page.
 */
package com.dalnevik.admin.ui.profile

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.ComposableSingletonsMainActivity
import com.dalnevik.admin.core.network.MobileProfileResult
import com.dalnevik.admin.core.network.MobileStaffProfile
import com.dalnevik.admin.core.network.ProfileApi
import com.dalnevik.admin.ui.inventory.fetchPhotoBitmap
import kotlinx.coroutines.launch

private val ProfileInk = Color(0xFF101828)
private val ProfileBorder = Color(0xFFE4E7EC)

/**
 * The signed-in staff member's own profile: details, edit mode, photo upload and removal, and
 * password change. A password change that needs a new sign-in leaves only SIGN IN AGAIN.
 */
@Composable
fun MyProfilePage(
    accessToken: String,
    onBack: () -> Unit,
    onProfileUpdated: (MobileStaffProfile) -> Unit,
    onSignInAgain: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is null until the first successful load, and every section below the header waits on
    // it.
    val profile = remember { mutableStateOf<MobileStaffProfile?>(null) }
    // Incrementing this counter reruns the loading effect, which it keys. The upload and removal
    // helpers are also handed this counter.
    val profileReload = remember { mutableIntStateOf(0) }
    // This is passed to ProfilePhoto as a key, so the same URL is downloaded again whenever the
    // number changes.
    val photoRevision = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    // busy covers write operations and disables the upload, remove, save, edit, refresh and
    // update-password buttons. loading covers only the profile fetch.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf(false) }
    // These are editable copies kept apart from profile, so typing leaves the loaded profile
    // unchanged.
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val designation = remember { mutableStateOf("") }
    val changingPassword = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val confirmRemove = remember { mutableStateOf(false) }
    // Once true, this replaces the whole page with the sign-in prompt, and nothing here sets it
    // back to false.
    val signInRequired = remember { mutableStateOf(false) }

    // The effect reruns on each change of accessToken or profileReload, and a fetch still running
    // when a key changes is cancelled. A Success that carries a null profile changes nothing but
    // the loading flag. An Error keeps the earlier profile on screen.
    LaunchedEffect(accessToken, profileReload.intValue) {
        loading.value = true
        when (val result = ProfileApi.loadProfile(context, accessToken)) {
            is MobileProfileResult.Success -> result.profile?.let {
                profile.value = it
                // While editing, a reload updates profile but leaves the form fields alone, so
                // unsaved typing survives Refresh.
                if (!editing.value) populateForm(firstName, lastName, username, email, phone, designation, it)
                // Every successful load is reported to the caller, not only saved edits.
                onProfileUpdated(it)
            }
            is MobileProfileResult.Error -> error.value = result.message
        }
        // This runs after both Success and Error, so the progress bar from loading always ends
        // once the fetch returns.
        loading.value = false
    }

    // GetContent returns null when the user leaves the picker without choosing, and that case is
    // ignored. The upload runs in the screen's scope, so it is cancelled if the page leaves
    // composition.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadProfilePhoto(context, accessToken, uri, busy, message, error, onProfileUpdated, profile, profileReload, photoRevision)
        }
    }

    // This is checked before the main column is built, and the early return also keeps the
    // remove-photo dialog from showing.
    if (signInRequired.value) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Your password has been changed. Please sign in again with your new password.", color = ProfileInk)
            Button(onClick = onSignInAgain, content = ComposableSingletonsMainActivity.signInAgain)
        }
        return
    }

    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = ProfileInk),
                content = ComposableSingletonsMyProfileScreen.BackButtonLabel)
            // The button is disabled during a fetch or a write so that a reload cannot overlap
            // them.
            Button(onClick = { profileReload.intValue++ }, enabled = !loading.value && !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = ProfileRed), content = ComposableSingletonsMyProfileScreen.RefreshButtonLabel)
        }
        Text("My Profile", color = ProfileInk, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        if (loading.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = ProfileRed)
        // A message and an error can show at the same time. In this composable they are cleared
        // together only when edit mode or password mode is entered.
        message.value?.let { Text(it, color = Color(0xFF12B76A), fontSize = 13.sp) }
        error.value?.let { Text(it, color = ProfileRed, fontSize = 13.sp) }

        // The value is read once into a local so the null check smart-casts. Until the first load
        // succeeds, only the header, progress bar and messages appear.
        val current = profile.value
        if (current != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // photoRevision is passed along so that a changed revision triggers a fresh
                // download of the photo.
                ProfilePhoto(current.profileImageUrl, photoRevision.intValue, current.name)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = { photoPicker.launch("image/*") }, enabled = !busy.value,
                        colors = ButtonDefaults.buttonColors(containerColor = ProfileRed)) { Text("UPLOAD PHOTO", fontSize = 11.sp) }
                    // The remove button appears only when the profile has a photo URL.
                    if (current.profileImageUrl != null) {
                        OutlinedButton(onClick = { confirmRemove.value = true }, enabled = !busy.value,
                            content = ComposableSingletonsMyProfileScreen.RemoveOutlinedButtonLabel)
                    }
                }
            }
            if (editing.value) {
                ProfileField("First name", firstName)
                ProfileField("Last name", lastName)
                ProfileField("Username", username)
                ProfileField("Email", email)
                ProfileField("Phone", phone)
                ProfileField("Designation", designation)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = {
                        scope.launch {
                            saveProfile(context, accessToken, busy, message, error, firstName, lastName, username, email, phone,
                                designation, onProfileUpdated, profile, editing)
                        }
                    }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = ProfileRed)) { Text("SAVE PROFILE") }
                    // Cancel drops the edits by refilling the fields from the profile as it is
                    // shown now.
                    TextButton(onClick = {
                        editing.value = false
                        populateForm(firstName, lastName, username, email, phone, designation, current)
                    }, content = ComposableSingletonsMyProfileScreen.CancelProfileTextButtonLabel)
                }
            } else {
                ProfileCard {
                    Text(current.name, color = ProfileInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    ProfileDetail("Username", current.username)
                    ProfileDetail("Email", current.email)
                    ProfileDetail("Phone", current.phone)
                    ProfileDetail("Designation", current.designation)
                    ProfileDetail("Role", current.role)
                    ProfileDetail("Status", if (current.isActive) "Active" else "Inactive")
                    // A null last login shows "Never", and other blank values become "-" inside
                    // ProfileDetail.
                    ProfileDetail("Last login", current.lastLogin ?: "Never")
                    ProfileDetail("Joined", current.dateJoined)
                }
                // Old messages are cleared first, so results from an earlier action do not stay on
                // screen during the edit.
                OutlinedButton(onClick = { message.value = null; error.value = null; editing.value = true }, enabled = !busy.value) {
                    Text("EDIT PROFILE", color = ProfileInk, fontSize = 12.sp)
                }
            }

            ProfileCard {
                ComposableSingletonsMyProfileScreen.PasswordHintText()
                if (changingPassword.value) {
                    ProfileField("Current password", currentPassword, secret = true)
                    ProfileField("New password", newPassword, secret = true)
                    ProfileField("Confirm new password", confirmPassword, secret = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(onClick = {
                            scope.launch {
                                // The lambda is the only code that sets signInRequired, and the
                                // helper decides when to call it.
                                changePassword(context, accessToken, { signInRequired.value = true }, busy, error, message,
                                    currentPassword, newPassword, confirmPassword, changingPassword)
                            }
                        }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = ProfileRed)) { Text("UPDATE PASSWORD") }
                        // Cancel empties all three password fields, so they start blank the next
                        // time.
                        TextButton(onClick = {
                            changingPassword.value = false
                            currentPassword.value = ""; newPassword.value = ""; confirmPassword.value = ""
                        }, content = ComposableSingletonsMyProfileScreen.CancelTextLabel)
                    }
                } else {
                    TextButton(onClick = { message.value = null; error.value = null; changingPassword.value = true },
                        content = ComposableSingletonsMyProfileScreen.ChangePasswordLabel)
                }
            }
        }
    }

    // The dialog is drawn after the column so it overlays the page. Confirming closes the dialog
    // before the removal starts, so it cannot be confirmed twice.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            title = ComposableSingletonsMyProfileScreen.RemoveProfilePhotoTitle,
            text = ComposableSingletonsMyProfileScreen.RemoveProfilePhotoMessage,
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = false
                    scope.launch {
                        removeProfilePhoto(context, accessToken, busy, error, message, onProfileUpdated, profile, profileReload, photoRevision)
                    }
                }, content = ComposableSingletonsMyProfileScreen.RemoveRedTextButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmRemove.value = false }, content = ComposableSingletonsMyProfileScreen.CancelDialogTextButtonLabel) }
        )
    }
}

/**
 * The profile photo, downloaded again whenever the revision changes; initials stand in without one.
 */
@Composable
internal fun ProfilePhoto(url: String?, revision: Int, name: String, size: Int = 84) {
    // produceState keeps its value when a key changes, so the old photo stays up until the new
    // download assigns. A null or blank url sets the value to null, and so does a fetch that
    // returns null.
    val bitmap by produceState<Bitmap?>(null, url, revision) {
        value = if (url.isNullOrBlank()) null else fetchPhotoBitmap(url, 240)
    }
    // Without a bitmap, the circle shows the first letter of up to two words, so "ana  maria
    // lopez" gives "AM". Extra spaces are skipped, and a blank name leaves the circle empty.
    Box(Modifier.size(size.dp).clip(CircleShape).background(Color(0xFFF2F4F7)), contentAlignment = Alignment.Center) {
        bitmap?.let {
            Image(it.asImageBitmap(), contentDescription = "Profile photo", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } ?: Text(name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            color = ProfileMuted, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, ProfileBorder)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

@Composable
private fun ProfileDetail(label: String, value: String) {
    // SpaceBetween pushes the label and the value to opposite edges, and the spacer keeps at least
    // a 12.dp gap between them.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = ProfileMuted, fontSize = 12.sp)
        Spacer(Modifier.size(12.dp))
        Text(value.ifBlank { "-" }, color = ProfileInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ProfileField(label: String, state: MutableState<String>, secret: Boolean = false) {
    // Each keystroke goes straight into the caller's state, which the page later reads when saving
    // the profile or changing the password.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None
    )
}
