// Stand-in for the app's Django REST server: sign-in, tokens, current staff and password recovery.
package standin

import java.time.Instant

class AuthRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("POST", "auth/login/", ::login)
        route("POST", "auth/token/refresh/", ::refresh)
        route("POST", "auth/logout/", ::logout)
        route("GET", "auth/me/", ::me)
        route("POST", "auth/password/forgot/") { sendOtp(it, "If the email is registered, a verification code has been sent.") }
        route("POST", "auth/password/resend-otp/") { sendOtp(it, "If the email is registered, a new verification code has been sent.") }
        route("POST", "auth/password/verify-otp/", ::verifyOtp)
        route("POST", "auth/password/reset/", ::resetPassword)
    }

    private fun now() = System.currentTimeMillis()

    /** `{"access","refresh","user":{...}}`; 401 on bad credentials (the client shows its own text). */
    private fun login(call: Call): Reply {
        val login = call.json.optString("username").trim()
        val password = call.json.optString("password")
        if (login.isEmpty() || password.isEmpty()) return detail(400, "Username and password are required.")
        val account = db.accountByLogin(login)
        if (account == null || account.password != password) {
            return detail(401, "Invalid username, password or account access.")
        }
        if (!account.isActive) return detail(403, "This staff account is inactive. Please contact the administrator.")
        account.lastLogin = Instant.now().toString()
        return json(obj(
            "access" to standIn.issueAccess(account),
            "refresh" to standIn.issueRefresh(account),
            "user" to obj("id" to account.id, "username" to account.username, "name" to account.name,
                "email" to account.email, "role" to account.role),
        ))
    }

    /** Rotates the refresh token (the old one is revoked); 401 for an unknown, revoked or expired one. */
    private fun refresh(call: Call): Reply {
        val token = call.json.optString("refresh")
        if (token.isBlank()) return json(obj("refresh" to arr(listOf("This field is required."))), 400)
        val record = db.refreshTokens[token]
        val account = record?.let { db.account(it.accountId) }
        if (record == null || record.revoked || record.expiresAt <= now() || account == null || !account.isActive) {
            return json(obj("detail" to "Token is invalid or expired", "code" to "token_not_valid"), 401)
        }
        record.revoked = true
        return json(obj("access" to standIn.issueAccess(account), "refresh" to standIn.issueRefresh(account)))
    }

    /** Revokes the signed-in account's refresh token. */
    private fun logout(call: Call): Reply {
        val account = call.staff()
        val token = call.json.optString("refresh")
        if (token.isBlank()) return json(obj("refresh" to arr(listOf("This field is required."))), 400)
        val record = db.refreshTokens[token]
        if (record == null || record.accountId != account.id || record.revoked) {
            return detail(400, "Token is invalid or expired")
        }
        record.revoked = true
        return detail(200, "Logged out.")
    }

    /** Profile fields and the four car permissions of the Bearer account. */
    private fun me(call: Call): Reply {
        val account = call.staff()
        return json(obj(
            "id" to account.id,
            "username" to account.username,
            "name" to account.name,
            "email" to account.email,
            "role" to account.role,
            "permissions" to obj(
                "view_cars" to account.can("view_car"),
                "add_cars" to account.can("add_car"),
                "edit_cars" to account.can("change_car"),
                "delete_cars" to account.can("delete_car"),
            ),
        ))
    }

    /** Issues a new 6-digit OTP for an active account's email (printed to stdout); 200 for any valid email. */
    private fun sendOtp(call: Call, message: String): Reply {
        val email = call.json.optString("email").trim()
        if (!EMAIL.matches(email)) return json(obj("email" to arr(listOf("Enter a valid email address."))), 400)
        val account = db.accountByEmail(email)
        if (account != null && account.isActive) {
            val otp = Otp(email.lowercase(), StandIn.randomDigits(6), now() + standIn.otpLifetimeSeconds * 1000)
            db.otps[otp.email] = otp
            // This stub prints the code to stdout and sends no email, although its reply says a
            // verification code has been sent.
            println("[stand-in] OTP for ${otp.email}: ${otp.code}")
        }
        return detail(200, message)
    }

    /** Checks the latest OTP of the email; answers a reset_token. */
    private fun verifyOtp(call: Call): Reply {
        val email = call.json.optString("email").trim()
        val code = call.json.optString("otp").trim()
        if (!EMAIL.matches(email)) return json(obj("email" to arr(listOf("Enter a valid email address."))), 400)
        if (code.isEmpty()) return json(obj("otp" to arr(listOf("This field is required."))), 400)
        val otp = db.otps[email.lowercase()]
        val account = db.accountByEmail(email)
        if (otp == null || otp.used || account == null) {
            return json(obj("otp" to arr(listOf("Invalid verification code."))), 400)
        }
        if (otp.expiresAt <= now()) {
            return json(obj("otp" to arr(listOf("This verification code has expired. Please request a new one."))), 400)
        }
        if (otp.code != code) return json(obj("otp" to arr(listOf("Invalid verification code."))), 400)
        otp.used = true
        val reset = ResetToken(StandIn.randomToken(24), account.id, now() + standIn.resetTokenLifetimeSeconds * 1000)
        db.resetTokens[reset.token] = reset
        return json(obj("detail" to "Verification successful.", "reset_token" to reset.token))
    }

    /** Sets the new password once per reset token. */
    private fun resetPassword(call: Call): Reply {
        val token = call.json.optString("reset_token")
        val newPassword = call.json.optString("new_password")
        val confirm = call.json.optString("confirm_password")
        if (token.isBlank()) return json(obj("reset_token" to arr(listOf("This field is required."))), 400)
        val reset = db.resetTokens[token]
        val account = reset?.let { db.account(it.accountId) }
        if (reset == null || account == null) {
            return json(obj("reset_token" to arr(listOf("Invalid reset token. Please request a new code."))), 400)
        }
        if (reset.used) {
            return json(obj("reset_token" to arr(listOf("This reset token has already been used. Please request a new code."))), 400)
        }
        if (reset.expiresAt <= now()) {
            return json(obj("reset_token" to arr(listOf("This reset token has expired. Please request a new code."))), 400)
        }
        if (newPassword.isEmpty()) return json(obj("new_password" to arr(listOf("This field is required."))), 400)
        if (newPassword != confirm) return json(obj("new_password" to arr(listOf("The two password fields didn't match."))), 400)
        if (newPassword.length < 8) {
            return json(obj("new_password" to arr(listOf("This password is too short. It must contain at least 8 characters."))), 400)
        }
        reset.used = true
        account.password = newPassword
        return detail(200, "Your password has been reset. You can now sign in.")
    }

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
