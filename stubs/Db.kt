// Stand-in for the app's Django REST server: its in-memory state, loaded from stubs/seed.json.
package standin

import org.json.JSONArray
import org.json.JSONObject

/** A staff role and its permissions (a superuser role has every permission). */
class Role(val name: String, val superuser: Boolean, val permissions: Set<String>)

/**
 * A staff account. Permissions come from its [role] (see `roles` in the seed): codenames such as
 * view_car, add_car, change_car, delete_car, view_profit_report, manage_users.
 */
class Account(
    private val db: Db,
    val id: Long,
    var username: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    var email: String,
    var phone: String,
    var designation: String,
    var role: String,
    var isActive: Boolean,
    var dateJoined: String,
    var lastLogin: String?,
    var profileImageUrl: String?,
) {
    val name: String get() = "$firstName $lastName".trim().ifEmpty { username }
    val isSuperuser: Boolean get() = db.roles[role]?.superuser == true

    /** True when the account is active and its role grants [permission]. */
    fun can(permission: String): Boolean {
        val r = db.roles[role] ?: return false
        return isActive && (r.superuser || permission in r.permissions)
    }

    override fun toString() = "Account($id, $username, $role${if (isActive) "" else ", inactive"})"
}

/** An issued refresh token; [revoked] once rotated or logged out. */
class RefreshToken(val token: String, val accountId: Long, val expiresAt: Long, var revoked: Boolean = false)

/** The current recovery code of one email; [used] once verified. */
class Otp(val email: String, val code: String, val expiresAt: Long, var used: Boolean = false)

/** A reset token handed out by verify-otp; [used] once the password was reset with it. */
class ResetToken(val token: String, val accountId: Long, val expiresAt: Long, var used: Boolean = false)

/**
 * All state of the stand-in. Accounts, roles and tokens are typed; every other record (cars,
 * brands, models, bookings, ...) is a JSONObject in a named [table], with the seed's field names.
 */
class Db(seed: JSONObject) {
    val roles = LinkedHashMap<String, Role>()
    val accounts = mutableListOf<Account>()
    /** Every refresh token issued, by token text (revoked ones stay, marked). */
    val refreshTokens = LinkedHashMap<String, RefreshToken>()
    /** The latest OTP issued per email (lower case). */
    val otps = LinkedHashMap<String, Otp>()
    /** Every reset token issued, by token text. */
    val resetTokens = LinkedHashMap<String, ResetToken>()
    /** The record GET /api/mobile/app/version/ serves. */
    var appVersion: JSONObject = JSONObject()
    private val tables = LinkedHashMap<String, MutableList<JSONObject>>()
    /** The highest id handed out per table, from the seed on: like a database sequence, a deleted record's id is not reused. */
    private val lastIds = HashMap<String, Long>()

    init {
        seed.optJSONArray("roles")?.objects()?.forEach { r ->
            roles[r.getString("name")] = Role(r.getString("name"), r.optBoolean("superuser"),
                r.optJSONArray("permissions")?.strings().orEmpty().toSet())
        }
        seed.optJSONArray("accounts")?.objects()?.forEach { a ->
            accounts += Account(this, a.getLong("id"), a.getString("username"), a.getString("password"),
                a.optString("first_name"), a.optString("last_name"), a.optString("email"), a.optString("phone"),
                a.optString("designation"), a.getString("role"), a.optBoolean("is_active", true),
                a.optString("date_joined"), a.optString("last_login").takeUnless { it.isBlank() || it == "null" },
                a.optString("profile_image_url").takeUnless { it.isBlank() || it == "null" })
        }
        appVersion = seed.optJSONObject("app_version") ?: JSONObject()
        for (key in seed.keys()) {
            val value = seed.get(key)
            if (key !in setOf("roles", "accounts") && value is JSONArray) {
                tables[key] = value.objects().toMutableList()
                lastIds[key] = tables.getValue(key).maxOfOrNull { it.optLong("id") } ?: 0
            }
        }
        lastIds["accounts"] = accounts.maxOfOrNull { it.id } ?: 0
    }

    fun account(id: Long): Account? = accounts.firstOrNull { it.id == id }

    /** The account whose username equals [login], or whose email equals it ignoring case. */
    fun accountByLogin(login: String): Account? =
        accounts.firstOrNull { it.username == login } ?: accountByEmail(login)

    fun accountByEmail(email: String): Account? =
        accounts.firstOrNull { it.email.isNotBlank() && it.email.equals(email, ignoreCase = true) }

    private fun nextId(table: String, ids: List<Long>): Long =
        (maxOf(lastIds[table] ?: 0, ids.maxOrNull() ?: 0) + 1).also { lastIds[table] = it }

    fun nextAccountId(): Long = nextId("accounts", accounts.map { it.id })

    /** A table of records by seed key (created empty when the seed has none). */
    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }

    /** The record of [table] with this `id`. */
    fun find(table: String, id: Long): JSONObject? = table(table).firstOrNull { it.optLong("id") == id }

    /** A new `id` for [table], above every id it has held. */
    fun nextId(table: String): Long = nextId(table, table(table).map { it.optLong("id") })

    val brands get() = table("brands")
    val models get() = table("models")
    val cars get() = table("cars")
    /** Standard feature options `{value, label}` a car can select. */
    val featureOptions get() = table("feature_options")
    val bookings get() = table("bookings")
    val testDrives get() = table("test_drives")
    val sellCar get() = table("sell_car")
    /** Notifications of every kind (test_drive, booking, sell_car, assignment); see the seed. */
    val notifications get() = table("notifications")
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
