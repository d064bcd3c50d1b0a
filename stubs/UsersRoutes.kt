// Stand-in for the app's Django REST server: staff users administration.
// Permissions are Django's user codenames (view_user, add_user, change_user, delete_user); a
// superuser role has them all, the seed's other roles have none.
package standin

import org.json.JSONObject
import java.time.Instant

/**
 * Serves staff-account administration (list, create, load, update, delete, set password) on the
 * routes registered in init, and every handler first passes admin(), which checks a Django user
 * codename and then answers 403 password_change_required while the actor has a temporary-password
 * row, a row that create adds for password_mode auto. Create and update share validate, which
 * collects DRF-style field errors so nothing changes unless all fields pass. canEdit and canDelete
 * gate update and delete and also set list's per-row flags. Delete and setPassword revoke the
 * target's refresh tokens, and delete also drops its images and temporary-password rows and clears
 * its enquiry assignments.
 */
class UsersRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "users/", ::list)
        route("POST", "users/create/", ::create)
        route("GET", "users/{id}/", ::load)
        route("PUT", "users/{id}/", ::update)
        route("DELETE", "users/{id}/delete/", ::delete)
        route("POST", "users/{id}/set-password/", ::setPassword)
    }

    /** [Call.require], then 403 with `code: password_change_required` while the account still has a generated password. */
    private fun admin(call: Call, permission: String): Account {
        val actor = call.require(permission)
        if (db.table(ProfileRoutes.TEMPORARY_PASSWORDS).any { it.optLong("account_id") == actor.id }) {
            halt(403, obj("detail" to "Please change your temporary password before continuing.",
                "code" to "password_change_required"))
        }
        return actor
    }

    /** Stats over every account, one page of 20 filtered by q/role/status, per-row permissions of the signed-in account. */
    private fun list(call: Call): Reply {
        val actor = admin(call, "view_user")
        val q = call.q("q").trim().lowercase()
        val role = call.q("role").trim()
        val status = call.q("status").trim().lowercase()
        val filtered = db.accounts
            .filter { a -> q.isEmpty() || listOf(a.name, a.username, a.email, a.phone).any { it.lowercase().contains(q) } }
            .filter { role.isEmpty() || it.role.equals(role, ignoreCase = true) }
            .filter { status != "active" || it.isActive }
            .filter { status != "inactive" || !it.isActive }
            .sortedByDescending { it.id }
        val pages = maxOf(1, (filtered.size + PAGE_SIZE - 1) / PAGE_SIZE)
        val page = (call.q("page").toIntOrNull() ?: 1).coerceIn(1, pages)
        val rows = filtered.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { target ->
            userJson(target)
                .put("can_edit", canEdit(actor, target))
                .put("can_manage_permissions", actor.isSuperuser && target.id != actor.id)
                .put("can_delete", canDelete(actor, target))
        }
        return json(obj(
            "stats" to obj(
                "total" to db.accounts.size,
                "active" to db.accounts.count { it.isActive },
                "inactive" to db.accounts.count { !it.isActive },
            ),
            "results" to arr(rows),
            "pagination" to obj(
                "page" to page,
                "pages" to pages,
                "total_filtered" to filtered.size,
                "page_size" to PAGE_SIZE,
                "has_next" to (page < pages),
                "has_previous" to (page > 1),
            ),
            "permissions" to obj("can_add" to actor.can("add_user"), "can_assign_admin" to actor.isSuperuser),
            "roles" to arr(roleNames(actor)),
        ))
    }

    /** 201 with the new account; top-level field errors (DRF style) for anything refused. */
    private fun create(call: Call): Reply {
        val actor = admin(call, "add_user")
        val body = call.json
        val mode = body.optString("password_mode").trim()
        val password = body.optString("password")
        val errors = validate(actor, null, body)
        if (mode != "auto" && mode != "manual") errors.put("password_mode", arr(listOf("\"$mode\" is not a valid choice.")))
        if (mode == "manual") {
            if (password.isEmpty()) errors.put("password", arr(listOf("This field is required.")))
            else if (password.length < 8) {
                errors.put("password", arr(listOf("This password is too short. It must contain at least 8 characters.")))
            }
            if (body.optString("confirm_password") != password) {
                errors.put("confirm_password", arr(listOf("The two password fields didn't match.")))
            }
        }
        if (errors.length() > 0) return json(errors, 400)
        val generated = mode == "auto"
        val account = Account(db, db.nextAccountId(), body.optString("username").trim(),
            if (generated) StandIn.randomToken(9) else password,
            body.optString("first_name").trim(), body.optString("last_name").trim(), body.optString("email").trim(),
            body.optString("phone").trim(), body.optString("designation").trim(), body.optString("role").trim(),
            body.optBoolean("is_active", true), Instant.now().toString(), null, null)
        db.accounts += account
        if (generated) {
            db.table(ProfileRoutes.TEMPORARY_PASSWORDS) += obj("account_id" to account.id)
            println("[stand-in] Temporary password for ${account.username} (${account.email}): ${account.password}")
        }
        return json(obj(
            "detail" to "Staff account created.",
            "account_email_sent" to generated,
            "user" to userJson(account).put("requires_password_change", generated),
        ), 201)
    }

    /** The account, the roles the signed-in account may assign, and whether it may assign Super Admin. */
    private fun load(call: Call): Reply {
        val actor = admin(call, "view_user")
        val target = db.account(call.id()) ?: return detail(404, "Staff account not found.")
        return json(obj("user" to userJson(target), "roles" to arr(roleNames(actor)), "can_assign_admin" to actor.isSuperuser))
    }

    /** Updates the eight form fields; top-level field errors for anything refused. */
    private fun update(call: Call): Reply {
        val actor = admin(call, "change_user")
        val target = db.account(call.id()) ?: return detail(404, "Staff account not found.")
        if (!canEdit(actor, target)) return detail(403, "You do not have permission to edit this staff account.")
        val body = call.json
        val errors = validate(actor, target, body)
        val isActive = body.optBoolean("is_active", target.isActive)
        if (target.id == actor.id && !isActive) errors.put("is_active", arr(listOf("You cannot deactivate your own account.")))
        if (errors.length() > 0) return json(errors, 400)
        target.firstName = body.optString("first_name", target.firstName).trim()
        target.lastName = body.optString("last_name", target.lastName).trim()
        target.username = body.optString("username", target.username).trim()
        target.email = body.optString("email", target.email).trim()
        target.phone = body.optString("phone", target.phone).trim()
        target.designation = body.optString("designation", target.designation).trim()
        target.role = body.optString("role", target.role).trim()
        target.isActive = isActive
        return json(obj("detail" to "Staff account updated.", "user" to userJson(target)))
    }

    /** Removes the account (not one's own); its tokens, photo and enquiry assignments go with it. */
    private fun delete(call: Call): Reply {
        val actor = admin(call, "delete_user")
        val target = db.account(call.id()) ?: return detail(404, "Staff account not found.")
        if (target.id == actor.id) return detail(403, "You cannot delete your own account.")
        if (!canDelete(actor, target)) return detail(403, "You do not have permission to delete this user.")
        db.accounts.remove(target)
        db.refreshTokens.values.filter { it.accountId == target.id }.forEach { it.revoked = true }
        ProfileRoutes.dropImages(db, target.id)
        db.table(ProfileRoutes.TEMPORARY_PASSWORDS).removeAll { it.optLong("account_id") == target.id }
        for (record in db.bookings + db.testDrives + db.sellCar) {
            if (!record.isNull("assigned_to") && record.optLong("assigned_to") == target.id) record.put("assigned_to", JSONObject.NULL)
        }
        return detail(200, "Staff account ${target.username} deleted.")
    }

    /** A Super Admin sets another account's password after confirming their own; errors under `errors`. */
    private fun setPassword(call: Call): Reply {
        val actor = admin(call, "change_user")
        if (!actor.isSuperuser) return detail(403, "Super Admin authorization is required.")
        val target = db.account(call.id()) ?: return detail(404, "Staff account not found.")
        val adminPassword = call.json.optString("admin_password")
        val newPassword = call.json.optString("new_password")
        val errors = obj()
        if (adminPassword.isEmpty()) errors.put("admin_password", arr(listOf("Enter your Super Admin password.")))
        else if (adminPassword != actor.password) errors.put("admin_password", arr(listOf("Your Super Admin password is incorrect.")))
        if (newPassword.isEmpty()) errors.put("new_password", arr(listOf("This field is required.")))
        else if (newPassword.length < 8) {
            errors.put("new_password", arr(listOf("This password is too short. It must contain at least 8 characters.")))
        }
        if (call.json.optString("confirm_password") != newPassword) {
            errors.put("confirm_password", arr(listOf("The two password fields didn't match.")))
        }
        if (errors.length() > 0) return json(obj("errors" to errors), 400)
        target.password = newPassword
        db.refreshTokens.values.filter { it.accountId == target.id }.forEach { it.revoked = true }
        return detail(200, "Password updated for ${target.username}.")
    }

    /** Field errors of a create ([target] null) or edit body, in form order. */
    private fun validate(actor: Account, target: Account?, body: JSONObject): JSONObject {
        val errors = obj()
        val firstName = body.optString("first_name", target?.firstName.orEmpty()).trim()
        val username = body.optString("username", target?.username.orEmpty()).trim()
        val email = body.optString("email", target?.email.orEmpty()).trim()
        val role = body.optString("role", target?.role.orEmpty()).trim()
        if (firstName.isEmpty()) errors.put("first_name", arr(listOf("This field is required.")))
        when {
            username.isEmpty() -> errors.put("username", arr(listOf("This field is required.")))
            !ProfileRoutes.USERNAME.matches(username) -> errors.put("username", arr(listOf(
                "Enter a valid username. This value may contain only letters, numbers, and @/./+/-/_ characters.")))
            db.accounts.any { it.id != target?.id && it.username == username } ->
                errors.put("username", arr(listOf("A user with that username already exists.")))
        }
        when {
            email.isEmpty() -> errors.put("email", arr(listOf("This field is required.")))
            !ProfileRoutes.EMAIL.matches(email) -> errors.put("email", arr(listOf("Enter a valid email address.")))
            db.accounts.any { it.id != target?.id && it.email.equals(email, ignoreCase = true) } ->
                errors.put("email", arr(listOf("A user with that email already exists.")))
        }
        val newRole = db.roles[role]
        when {
            role.isEmpty() -> errors.put("role", arr(listOf("This field is required.")))
            newRole == null -> errors.put("role", arr(listOf("\"$role\" is not a valid choice.")))
            target != null && role != target.role && target.id == actor.id ->
                errors.put("role", arr(listOf("You cannot change your own role.")))
            (newRole.superuser || target?.isSuperuser == true) && role != target?.role && !actor.isSuperuser ->
                errors.put("role", arr(listOf("Only a Super Admin can assign the Super Admin role.")))
        }
        return errors
    }

    private fun canEdit(actor: Account, target: Account) =
        actor.can("change_user") && (actor.isSuperuser || !target.isSuperuser)

    private fun canDelete(actor: Account, target: Account) =
        actor.can("delete_user") && target.id != actor.id && (actor.isSuperuser || !target.isSuperuser)

    /** Role names the [actor] may assign (Super Admin roles only for a superuser). */
    private fun roleNames(actor: Account) = db.roles.values.filter { actor.isSuperuser || !it.superuser }.map { it.name }

    private companion object {
        const val PAGE_SIZE = 20

        /** The account fields UsersApi.parseUser and UserEditApi.parseUser read. */
        fun userJson(account: Account) = obj(
            "id" to account.id,
            "name" to account.name,
            "first_name" to account.firstName,
            "last_name" to account.lastName,
            "username" to account.username,
            "email" to account.email,
            "phone" to account.phone,
            "designation" to account.designation,
            "role" to account.role,
            "is_active" to account.isActive,
            "profile_image_url" to account.profileImageUrl,
            "date_joined" to account.dateJoined,
            "last_login" to account.lastLogin,
        )
    }
}
