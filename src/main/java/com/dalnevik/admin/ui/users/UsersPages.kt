/*
 * Staff account management: a paged, filterable list of users with a delete confirmation, a form
 * to add a user, and a form to edit one with a separate password reset. Each screen keeps its own
 * remembered state. List loads run in a LaunchedEffect keyed on the filters and a reload counter.
 * Saves and deletes run in a rememberCoroutineScope coroutine and report back through message and
 * error states. UserFields holds the text states that UserDetailFields binds to UserField inputs,
 * and ChoiceRow renders any one-of-many choice as filter chips. Server validation errors arrive as
 * a map keyed by names such as "first_name".
 */
package com.dalnevik.admin.ui.users

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.ComposableSingletonsMainActivity
import com.dalnevik.admin.core.network.DeleteUserApiResult
import com.dalnevik.admin.core.network.MobileNewUser
import com.dalnevik.admin.core.network.MobileUser
import com.dalnevik.admin.core.network.MobileUserCreateResult
import com.dalnevik.admin.core.network.MobileUserEditForm
import com.dalnevik.admin.core.network.MobileUsersData
import com.dalnevik.admin.core.network.StaffPasswordApi
import com.dalnevik.admin.core.network.StaffPasswordResult
import com.dalnevik.admin.core.network.UserCreateApi
import com.dalnevik.admin.core.network.UserEditApi
import com.dalnevik.admin.core.network.UserEditApiResult
import com.dalnevik.admin.core.network.UsersApi
import com.dalnevik.admin.core.network.UsersApiResult
import com.dalnevik.admin.ui.profile.ProfilePhoto
import kotlinx.coroutines.launch

/**
 * Outline colour of each user card.
 */
private val UsersBorder = Color(0xFFE4E7EC)
/**
 * Used for success messages and the Active label.
 */
private val UsersGreen = Color(0xFF12B76A)

/**
 * Staff accounts: counts, search, role and status filters and pages of users, with edit and delete
 * where each row allows them and + ADD USER where the account may add.
 */
@Composable
fun DalneVikUsersScreen(accessToken: String, onBack: () -> Unit, onAddUser: () -> Unit, onEditUser: (MobileUser) -> Unit) {
    val context = LocalContext.current
    // Deletes are launched from the dialog's click handler, which is outside any effect, so they
    // need this scope. The scope is tied to this screen's composition.
    val scope = rememberCoroutineScope()
    val singletons = ComposableSingletonsDalneVikUsersScreen
    var search by remember { mutableStateOf("") }
    // Empty role and status strings mean no filter; they are sent to loadUsers as they are.
    var role by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    // Bumped by Refresh and after a successful delete to re-run the list effect with the same
    // filters.
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<MobileUsersData?>(null) }
    // A non-null value opens the delete confirmation for that user; null closes it.
    var deleting by remember { mutableStateOf<MobileUser?>(null) }

    // A key change cancels any running load. Filter handlers also reset page to 1, so a new search
    // or filter is never fetched at a stale page number.
    LaunchedEffect(accessToken, search, role, status, page, reload) {
        loading = true
        // error is cleared only on success. Unlike data, an old error stays visible while the next
        // load runs.
        when (val result = UsersApi.loadUsers(context, accessToken, search, role, status, page)) {
            is UsersApiResult.Success -> { data = result.data; error = null }
            is UsersApiResult.Error -> { data = null; error = result.message }
        }
        loading = false
    }

    // An empty list stands in both before the first load and after a failed one.
    val users = data?.users.orEmpty()
    LazyColumn(
        Modifier.fillMaxSize().background(Color.White),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = UsersBlack), content = singletons.backButtonRow)
                // Disabled while a load runs so repeated taps do not restart the request.
                Button(onClick = { reload++ }, enabled = !loading, colors = ButtonDefaults.buttonColors(containerColor = UsersRed),
                    content = singletons.refreshText)
            }
        }
        item(content = singletons.headerItem)
        // The counts row exists only while data is loaded; a failed load sets data to null and
        // removes it.
        data?.let { loaded ->
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    UsersStat("Total", loaded.stats.total, Modifier.weight(1f))
                    UsersStat("Active", loaded.stats.active, Modifier.weight(1f))
                    UsersStat("Inactive", loaded.stats.inactive, Modifier.weight(1f))
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every change to the search text starts a new load on page 1.
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it; page = 1 },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = singletons.searchPlaceholder,
                    leadingIcon = singletons.searchIcon,
                    trailingIcon = if (search.isNotEmpty()) {
                        { TextButton(onClick = { search = ""; page = 1 }, content = singletons.clearButtonText) }
                    } else null
                )
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = role.isEmpty(), onClick = { role = ""; page = 1 }, label = { Text("All roles") })
                    // Role chips come from the last loaded data. When data is null only All roles
                    // is listed, even if role still holds a name.
                    data?.roles.orEmpty().forEach { name ->
                        FilterChip(selected = role == name, onClick = { role = name; page = 1 }, label = { Text(name) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Empty string means all statuses; the other two values are the filter strings
                    // the list request receives.
                    listOf("" to "All statuses", "active" to "Active only", "inactive" to "Inactive only").forEach { (value, label) ->
                        FilterChip(selected = status == value, onClick = { status = value; page = 1 }, label = { Text(label) })
                    }
                }
                // The add button depends on the permissions in the loaded data, so it is hidden
                // until a load succeeds.
                if (data?.permissions?.canAdd == true) {
                    Button(onClick = onAddUser, colors = ButtonDefaults.buttonColors(containerColor = UsersRed), content = singletons.addUserText)
                }
                message?.let { Text(it, color = UsersGreen, fontSize = 13.sp) }
                error?.let { Text(it, color = UsersRed, fontSize = 13.sp) }
            }
        }
        // During a load with nothing listed yet, the full loading box is shown; otherwise a slim
        // bar sits above the existing rows. The empty message appears only after a successful load
        // returns no users.
        if (loading) item(content = if (users.isEmpty()) singletons.loadingBox else singletons.loadingBar)
        else if (data != null && users.isEmpty()) item(content = singletons.noUsersMessage)
        // Rows are keyed by user id, so a row keeps its identity when a reload reorders or removes
        // others.
        items(users, key = { it.id }) { user ->
            UserCard(user, onEdit = { onEditUser(user) }, onDelete = { message = null; deleting = user })
        }
        // The paging row is shown only when a neighbouring page exists on either side.
        data?.pagination?.takeIf { it.hasPrevious || it.hasNext }?.let { pagination ->
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button is enabled only when the server reports a page on that side and
                    // no load is running, so page stays within range.
                    OutlinedButton(onClick = { page-- }, enabled = !loading && pagination.hasPrevious, content = singletons.previousText)
                    Text("Page ${pagination.page} of ${pagination.pages}", Modifier.weight(1f).padding(top = 12.dp), color = UsersMuted, fontSize = 12.sp)
                    Button(onClick = { page++ }, enabled = !loading && pagination.hasNext,
                        colors = ButtonDefaults.buttonColors(containerColor = UsersRed), content = singletons.nextText)
                }
            }
        }
    }

    // The dialog is keyed to the user captured at tap time; later list reloads do not change whom
    // it deletes.
    deleting?.let { user ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = singletons.deleteDialogTitle,
            text = { Text("${user.name} (${user.username}) will lose access and the account will be removed.", color = UsersMuted) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        // The dialog is already closed before this runs, and only the id is sent.
                        // The result arrives after the dialog is gone, so it is reported in the
                        // list's message and error lines.
                        when (val result = UsersApi.deleteUser(context, accessToken, user.id)) {
                            // reload++ re-fetches the current page so the removed row disappears
                            // and the counts update.
                            DeleteUserApiResult.Success -> { message = "${user.name} has been deleted."; error = null; reload++ }
                            is DeleteUserApiResult.Error -> error = result.message
                        }
                    }
                }) { Text("DELETE", color = UsersRed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = singletons.cancelText) }
        )
    }
}

/**
 * One count tile; callers give each tile equal weight so three fit across the row.
 */
@Composable
private fun UsersStat(label: String, value: Int, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Color(0xFFF7F8FA)) {
        Column(Modifier.padding(10.dp)) {
            Text("$value", color = UsersBlack, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(label, color = UsersMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Email, phone and designation lines are omitted when blank. The action row appears only if this
 * user allows at least one of edit or delete.
 */
@Composable
private fun UserCard(user: MobileUser, onEdit: () -> Unit, onDelete: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, UsersBorder)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ProfilePhoto(user.profileImageUrl, 0, user.name, 48)
                Column(Modifier.weight(1f)) {
                    Text(user.name, color = UsersBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("@${user.username} · ${user.role}", color = UsersMuted, fontSize = 12.sp)
                }
                // Status is shown as coloured text: green for active, red for inactive.
                Text(if (user.isActive) "Active" else "Inactive", color = if (user.isActive) UsersGreen else UsersRed, fontSize = 11.sp)
            }
            if (user.email.isNotBlank()) Text(user.email, color = UsersMuted, fontSize = 12.sp)
            if (user.phone.isNotBlank()) Text(user.phone, color = UsersMuted, fontSize = 12.sp)
            if (user.designation.isNotBlank()) Text(user.designation, color = UsersMuted, fontSize = 12.sp)
            if (user.canEdit || user.canDelete) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button is governed by its own flag from the user record, so a row can
                    // offer edit without delete or the reverse.
                    if (user.canEdit) OutlinedButton(onClick = onEdit, content = ComposableSingletonsDalneVikUsersScreen.editUserText)
                    if (user.canDelete) {
                        Button(onClick = onDelete, colors = ButtonDefaults.buttonColors(containerColor = UsersRed),
                            content = ComposableSingletonsDalneVikUsersScreen.deleteUserText)
                    }
                }
            }
        }
    }
}

/**
 * A new staff account: its details, role, whether it is active, and either a password set here
 * (manual) or one the server sends by email (auto).
 */
@Composable
fun UserAddPage(accessToken: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once, so typed values survive recomposition; clear() empties them after a
    // successful create.
    val fields = remember { UserFields() }
    var isActive by remember { mutableStateOf(true) }
    // Either "manual" or "auto"; the string is sent in MobileNewUser as it is.
    var passwordMode by remember { mutableStateOf("manual") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    var roles by remember { mutableStateOf(emptyList<String>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Server field errors keyed by field name, such as "password" or "confirm_password"; each
    // UserField shows its entry under the input.
    var fieldErrors by remember { mutableStateOf(emptyMap<String, String>()) }

    LaunchedEffect(accessToken) {
        // The list endpoint is called only to learn the role names; a failure leaves roles empty
        // and the role chips absent.
        val result = UsersApi.loadUsers(context, accessToken)
        if (result is UsersApiResult.Success) {
            roles = result.data.roles
            // The default role is the last role listed; for roles ["A", "B"] it is "B". An empty
            // list gives "". A role the user already picked is kept.
            if (fields.role.value.isEmpty()) fields.role.value = roles.lastOrNull().orEmpty()
        }
    }

    UserFormColumn(onBack, "Add Staff User", "Create a showroom staff account.") {
        UserDetailFields(fields, roles, fieldErrors)
        ChoiceRow(listOf(true to "Active", false to "Inactive"), isActive) { isActive = it }
        ChoiceRow(listOf("manual" to "Set password", "auto" to "Email a password"), passwordMode) { passwordMode = it }
        // The password inputs exist only in manual mode; switching to auto hides them but keeps
        // their text.
        if (passwordMode == "manual") {
            UserField("Password", password, fieldErrors["password"], secret = true)
            UserField("Confirm password", confirmPassword, fieldErrors["confirm_password"], secret = true)
        }
        message?.let { Text(it, color = UsersGreen, fontSize = 13.sp) }
        error?.let { Text(it, color = UsersRed, fontSize = 13.sp) }
        // busy disables the button until the request finishes, which blocks double submits.
        Button(onClick = {
            busy = true; error = null; message = null
            scope.launch {
                // Auto mode sends empty passwords even if text was typed before switching modes.
                val user = MobileNewUser(fields.firstName.value, fields.lastName.value, fields.username.value, fields.email.value,
                    fields.phone.value, fields.designation.value, fields.role.value, isActive, passwordMode,
                    if (passwordMode == "manual") password.value else "", if (passwordMode == "manual") confirmPassword.value else "")
                // On success, clear() keeps the chosen role for the next account while the other
                // fields and both passwords are emptied. On failure, all input stays so the user
                // can correct the flagged fields.
                when (val result = UserCreateApi.createUser(context, accessToken, user)) {
                    is MobileUserCreateResult.Success -> { fieldErrors = emptyMap(); message = result.message; fields.clear(); password.value = ""; confirmPassword.value = "" }
                    is MobileUserCreateResult.Error -> { fieldErrors = result.fieldErrors; error = result.message }
                }
                // This runs after either result, re-enabling the button.
                busy = false
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = UsersRed)) {
            Text("CREATE USER")
        }
    }
}

/**
 * One staff account (editingUserId): its details, role and active flag, and a new password set
 * with the acting admin's own password.
 */
@Composable
fun UserEditPage(accessToken: String, userId: Long, photoUrl: MutableState<String?>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fields = remember { UserFields() }
    var isActive by remember { mutableStateOf(true) }
    var roles by remember { mutableStateOf(emptyList<String>()) }
    var name by remember { mutableStateOf("") }
    // Gates the form until the user is fetched, so an empty form can never be saved over the
    // account.
    var loaded by remember { mutableStateOf(false) }
    // Shared by Save and Set password, so both buttons are disabled while either request runs.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var fieldErrors by remember { mutableStateOf(emptyMap<String, String>()) }
    // Password reset inputs are held apart from UserFields so a details save never sends them.
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val adminPassword = remember { mutableStateOf("") }
    var passwordMessage by remember { mutableStateOf<String?>(null) }
    var passwordError by remember { mutableStateOf<String?>(null) }

    // Re-runs when the token or the user id changes; a later user id reloads the form in place.
    LaunchedEffect(accessToken, userId) {
        when (val result = UserEditApi.loadUser(context, accessToken, userId)) {
            is UserEditApiResult.Loaded -> {
                val user = result.user
                fields.fill(user.firstName, user.lastName, user.username, user.email, user.phone, user.designation, user.role)
                // photoUrl belongs to the caller and is written here, so the caller sees the
                // loaded image address too.
                isActive = user.isActive; name = user.name; roles = result.roles; photoUrl.value = user.profileImageUrl; loaded = true
            }
            is UserEditApiResult.Saved -> Unit
            is UserEditApiResult.Error -> error = result.message
        }
    }

    // name is empty until the load succeeds, and UserFormColumn hides a blank subtitle.
    UserFormColumn(onBack, "Edit Staff User", name) {
        // The photo is shown even before loading finishes, using whatever photoUrl holds.
        ProfilePhoto(photoUrl.value, 0, name)
        if (loaded) {
            UserDetailFields(fields, roles, fieldErrors)
            ChoiceRow(listOf(true to "Active", false to "Inactive"), isActive) { isActive = it }
        }
        message?.let { Text(it, color = UsersGreen, fontSize = 13.sp) }
        error?.let { Text(it, color = UsersRed, fontSize = 13.sp) }
        if (loaded) {
            Button(onClick = {
                busy = true; error = null; message = null
                scope.launch {
                    val form = MobileUserEditForm(fields.firstName.value, fields.lastName.value, fields.username.value, fields.email.value,
                        fields.phone.value, fields.designation.value, fields.role.value, isActive)
                    // Only the details and active flag are sent; the password inputs below have
                    // their own request.
                    when (val result = UserEditApi.updateUser(context, accessToken, userId, form)) {
                        is UserEditApiResult.Saved -> {
                            val user = result.user
                            // The form is refilled from the user the server returns, so stored
                            // values replace what was typed.
                            fields.fill(user.firstName, user.lastName, user.username, user.email, user.phone, user.designation, user.role)
                            isActive = user.isActive; name = user.name; fieldErrors = emptyMap(); message = result.message
                        }
                        is UserEditApiResult.Loaded -> Unit
                        is UserEditApiResult.Error -> { fieldErrors = result.fieldErrors; error = result.message }
                    }
                    busy = false
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = UsersRed)) {
                Text("SAVE CHANGES")
            }

            Text("Set a new password", color = UsersBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Error text is null for these inputs, so password problems appear only in
            // passwordError below.
            UserField("New password", newPassword, null, secret = true)
            UserField("Confirm new password", confirmPassword, null, secret = true)
            UserField("Your admin password", adminPassword, null, secret = true)
            passwordMessage?.let { Text(it, color = UsersGreen, fontSize = 13.sp) }
            passwordError?.let { Text(it, color = UsersRed, fontSize = 13.sp) }
            OutlinedButton(onClick = {
                busy = true; passwordError = null; passwordMessage = null
                scope.launch {
                    // The acting admin's own password goes with the new one and its confirmation
                    // in a single request.
                    when (val result = StaffPasswordApi.setPassword(context, accessToken, userId, newPassword.value,
                        confirmPassword.value, adminPassword.value)) {
                        is StaffPasswordResult.Saved -> {
                            passwordMessage = result.message
                            // All three inputs, including the admin password, are emptied only on
                            // success; a failure keeps them for another try.
                            newPassword.value = ""; confirmPassword.value = ""; adminPassword.value = ""
                        }
                        is StaffPasswordResult.Error -> passwordError = result.message
                    }
                    // Runs after either result, re-enabling both the save and password buttons.
                    busy = false
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("SET PASSWORD", color = UsersBlack) }
        }
    }
}

/** The text fields shared by the add and edit forms; role is one of the server's role names. */
private class UserFields {
    val firstName = mutableStateOf("")
    val lastName = mutableStateOf("")
    val username = mutableStateOf("")
    val email = mutableStateOf("")
    val phone = mutableStateOf("")
    val designation = mutableStateOf("")
    val role = mutableStateOf("")

    /**
     * Sets all seven values in one call. Load, save and clear each use it so no field is
     * forgotten.
     */
    fun fill(first: String, last: String, user: String, mail: String, tel: String, title: String, roleName: String) {
        firstName.value = first; lastName.value = last; username.value = user; email.value = mail
        phone.value = tel; designation.value = title; role.value = roleName
    }

    /**
     * Passing role.value back keeps the role. After creating a user as "B", the next empty form
     * still has "B" selected.
     */
    fun clear() = fill("", "", "", "", "", "", role.value)
}

/**
 * A scrollable page with a back button, title and optional subtitle, followed by the caller's
 * content.
 */
@Composable
private fun UserFormColumn(onBack: () -> Unit, title: String, subtitle: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedButton(onClick = onBack, content = ComposableSingletonsMainActivity.backToUsers)
        Text(title, color = UsersBlack, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        // A blank subtitle is left out, not shown as an empty line.
        if (subtitle.isNotBlank()) Text(subtitle, color = UsersMuted, fontSize = 12.sp)
        content()
    }
}

@Composable
private fun UserDetailFields(fields: UserFields, roles: List<String>, fieldErrors: Map<String, String>) {
    UserField("First name", fields.firstName, fieldErrors["first_name"])
    UserField("Last name", fields.lastName, fieldErrors["last_name"])
    UserField("Username", fields.username, fieldErrors["username"])
    UserField("Email", fields.email, fieldErrors["email"])
    UserField("Phone", fields.phone, fieldErrors["phone"])
    UserField("Designation", fields.designation, fieldErrors["designation"])
    // Each role is both the value and the chip label. Tapping a chip writes the role straight into
    // the shared state.
    ChoiceRow(roles.map { it to it }, fields.role.value) { fields.role.value = it }
    // ChoiceRow has no error slot, so a role error is shown as its own line below the chips.
    fieldErrors["role"]?.let { Text(it, color = UsersRed, fontSize = 12.sp) }
}

@Composable
private fun UserField(label: String, state: MutableState<String>, error: String?, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
    )
}

@Composable
private fun <T> ChoiceRow(choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { (value, label) -> FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) }) }
    }
}
