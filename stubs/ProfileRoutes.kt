// Stand-in for the app's Django REST server: the signed-in account's own profile, its photo and
// its password, and the media route that serves uploaded profile photos.
package standin

import java.util.Base64

class ProfileRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "auth/profile/", ::load)
        route("PUT", "auth/profile/", ::update)
        route("POST", "auth/profile/change-password/", ::changePassword)
        route("GET", "/media/profile-images/{name}", ::image)
    }

    /** The Bearer account's profile. */
    private fun load(call: Call): Reply {
        val account = call.staff()
        return json(obj("detail" to "Profile loaded.", "profile" to profileJson(account)))
    }

    /** A multipart `profile_image` upload, `{"remove_profile_image": true}`, or the six profile fields as JSON. */
    private fun update(call: Call): Reply {
        val account = call.staff()
        if (call.contentType.startsWith("multipart/", true)) return uploadImage(call, account)
        val body = call.json
        if (body.optBoolean("remove_profile_image")) {
            dropImages(db, account.id)
            account.profileImageUrl = null
            return json(obj("detail" to "Profile photo removed.", "profile" to profileJson(account)))
        }
        val firstName = body.optString("first_name", account.firstName).trim()
        val lastName = body.optString("last_name", account.lastName).trim()
        val username = body.optString("username", account.username).trim()
        val email = body.optString("email", account.email).trim()
        val phone = body.optString("phone", account.phone).trim()
        val designation = body.optString("designation", account.designation).trim()
        val errors = obj()
        when {
            username.isEmpty() -> errors.put("username", arr(listOf("This field is required.")))
            !USERNAME.matches(username) -> errors.put("username", arr(listOf(
                "Enter a valid username. This value may contain only letters, numbers, and @/./+/-/_ characters.")))
            db.accounts.any { it.id != account.id && it.username == username } ->
                errors.put("username", arr(listOf("A user with that username already exists.")))
        }
        when {
            email.isEmpty() -> errors.put("email", arr(listOf("This field is required.")))
            !EMAIL.matches(email) -> errors.put("email", arr(listOf("Enter a valid email address.")))
            db.accounts.any { it.id != account.id && it.email.equals(email, ignoreCase = true) } ->
                errors.put("email", arr(listOf("A user with that email already exists.")))
        }
        if (errors.length() > 0) return json(obj("errors" to errors), 400)
        account.firstName = firstName
        account.lastName = lastName
        account.username = username
        account.email = email
        account.phone = phone
        account.designation = designation
        return json(obj("detail" to "Profile updated.", "profile" to profileJson(account)))
    }

    /** Multipart: stores the `profile_image` bytes and points the account's profile_image_url at them. */
    private fun uploadImage(call: Call, account: Account): Reply {
        val part = call.part("profile_image")
            ?: return json(obj("errors" to obj("profile_image" to arr(listOf("No file was submitted.")))), 400)
        val type = part.contentType.orEmpty().lowercase()
        val extension = when (type) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> return json(obj("errors" to obj("profile_image" to arr(listOf("Upload a JPG, PNG or WEBP image.")))), 400)
        }
        if (part.bytes.isEmpty()) {
            return json(obj("errors" to obj("profile_image" to arr(listOf("The submitted file is empty.")))), 400)
        }
        if (part.bytes.size > MAX_IMAGE_BYTES) {
            return json(obj("errors" to obj("profile_image" to arr(listOf("Profile image must not exceed 3 MB.")))), 400)
        }
        val images = db.table(IMAGES)
        val id = db.nextId(IMAGES)
        val name = "staff-${account.id}-$id.$extension"
        dropImages(db, account.id)
        images += obj("id" to id, "account_id" to account.id, "name" to name, "content_type" to type.replace("jpg", "jpeg"),
            "data" to Base64.getEncoder().encodeToString(part.bytes))
        account.profileImageUrl = "${standIn.url}/media/profile-images/$name"
        return json(obj("detail" to "Profile photo updated.", "profile" to profileJson(account)))
    }

    /** Checks the current password, sets the new one and revokes the account's refresh tokens. */
    private fun changePassword(call: Call): Reply {
        val account = call.staff()
        val current = call.json.optString("current_password")
        val newPassword = call.json.optString("new_password")
        val confirm = call.json.optString("confirm_password")
        val errors = obj()
        if (current.isEmpty()) errors.put("current_password", arr(listOf("This field is required.")))
        else if (current != account.password) errors.put("current_password", arr(listOf("Your current password is incorrect.")))
        if (newPassword.isEmpty()) errors.put("new_password", arr(listOf("This field is required.")))
        else if (newPassword.length < 8) {
            errors.put("new_password", arr(listOf("This password is too short. It must contain at least 8 characters.")))
        }
        if (confirm != newPassword) errors.put("confirm_password", arr(listOf("The two password fields didn't match.")))
        if (errors.length() > 0) return json(obj("errors" to errors), 400)
        account.password = newPassword
        db.refreshTokens.values.filter { it.accountId == account.id }.forEach { it.revoked = true }
        db.table(TEMPORARY_PASSWORDS).removeAll { it.optLong("account_id") == account.id }
        return json(obj("detail" to "Password changed successfully. Please sign in again.", "reauth_required" to true))
    }

    /** The bytes of an uploaded profile photo (no auth, like every image URL the client downloads). */
    private fun image(call: Call): Reply {
        val record = db.table(IMAGES).firstOrNull { it.optString("name") == call.param("name") && it.has("data") }
            ?: return detail(404, "Not found.")
        return Reply(200, Base64.getDecoder().decode(record.getString("data")), record.getString("content_type"))
    }

    companion object {
        /** Table of profile photos: `{id, account_id, name, content_type, data (base64; dropped once replaced or removed)}`. */
        const val IMAGES = "profile_images"
        /** Table of `{account_id}` whose password was generated at creation and must be changed (see UsersRoutes). */
        const val TEMPORARY_PASSWORDS = "temporary_passwords"
        const val MAX_IMAGE_BYTES = 3 * 1024 * 1024
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val USERNAME = Regex("[\\w.@+-]+")

        /** Forgets the bytes of [accountId]'s photos; the records stay so ids (and URLs) are never reused. */
        fun dropImages(db: Db, accountId: Long) {
            db.table(IMAGES).filter { it.optLong("account_id") == accountId }.forEach { it.remove("data") }
        }

        /** The profile fields ProfileApi.parseProfile reads. */
        fun profileJson(account: Account) = obj(
            "id" to account.id,
            "first_name" to account.firstName,
            "last_name" to account.lastName,
            "name" to account.name,
            "username" to account.username,
            "email" to account.email,
            "phone" to account.phone,
            "designation" to account.designation,
            "role" to account.role,
            "is_active" to account.isActive,
            "last_login" to account.lastLogin,
            "date_joined" to account.dateJoined,
            "profile_image_url" to account.profileImageUrl,
        )
    }
}
