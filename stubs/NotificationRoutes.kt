// Stand-in for the app's Django REST server: the notification centre, sell-car alerts, test-drive
// assignment alerts and push-device registration.
package standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Notifications live in the `notifications` table: `kind` (test_drive, booking, sell_car, assignment),
 * `enquiry_id`, `recipient_id` (null: everyone who may view that kind), `read_by` (account ids).
 * Assignment alerts belong to their recipient only. Items are `{id, kind, title, message, enquiry_id}`,
 * unread ones only, newest first.
 */
class NotificationRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "notifications/", ::unified)
        route("POST", "notifications/device/", ::device)
        route("GET", "notifications/sell-car/", ::sellCarAlerts)
        route("POST", "notifications/sell-car/{id}/read/") { markRead(it, "sell_car") }
        route("POST", "notifications/{kind}/{id}/read/") { markRead(it, it.param("kind")) }
        route("GET", "staff/alerts/", ::staffAlerts)
        route("POST", "staff/alerts/{id}/read/") { markRead(it, "assignment") }
    }

    /** `{"unread", "results"}` of every kind for the Bearer account. */
    private fun unified(call: Call): Reply {
        val unread = unread(db, call.staff())
        return json(obj("unread" to unread.size, "results" to arr(unread.map(::item))))
    }

    /** `{"unread", "results"}` of the sell_car kind. */
    private fun sellCarAlerts(call: Call): Reply {
        val unread = unread(db, call.staff()).filter { it.optString("kind") == "sell_car" }
        return json(obj("unread" to unread.size, "results" to arr(unread.map(::item))))
    }

    /** `{"results"}`: the Bearer account's unread test-drive assignment alerts. */
    private fun staffAlerts(call: Call): Reply {
        val unread = unread(db, call.staff()).filter { it.optString("kind") == "assignment" }
        return json(obj("results" to arr(unread.map(::item))))
    }

    /** Marks one notification of [kind] the account can see as read (again is fine); 404 otherwise. */
    private fun markRead(call: Call, kind: String): Reply {
        val account = call.staff()
        val n = visible(db, account).firstOrNull { it.optLong("id") == call.id() && it.optString("kind") == kind }
            ?: haltDetail(404, "Notification not found.")
        if (!isRead(n, account)) {
            (n.optJSONArray("read_by") ?: JSONArray().also { n.put("read_by", it) }).put(account.id)
        }
        return detail(200, "Notification marked as read.")
    }

    /** `{"token", "action": "register"|"unregister"}`; a token belongs to the account that last registered it. */
    private fun device(call: Call): Reply {
        val account = call.staff()
        val token = call.json.optString("token").trim()
        val action = call.json.optString("action")
        if (token.isEmpty()) haltDetail(400, "A device token is required.")
        val devices = db.table("devices")
        return when (action) {
            "register" -> {
                val now = EnquiryRoutes.now()
                val row = devices.firstOrNull { it.optString("token") == token }
                if (row == null) {
                    devices += obj("id" to db.nextId("devices"), "account_id" to account.id, "token" to token,
                        "registered_at" to now, "updated_at" to now)
                } else {
                    row.put("account_id", account.id).put("updated_at", now)
                }
                detail(200, "Device registered.")
            }
            "unregister" -> {
                devices.removeAll { it.optString("token") == token && it.optLong("account_id") == account.id }
                detail(200, "Device unregistered.")
            }
            else -> detail(400, "Unknown device action.")
        }
    }

    private fun item(n: JSONObject) = obj("id" to n.optLong("id"), "kind" to n.optString("kind"), "title" to n.optString("title"),
        "message" to n.optString("message"), "enquiry_id" to n.optLong("enquiry_id"))

    companion object {
        private val VIEW = mapOf("test_drive" to "view_testdrive", "booking" to "view_booking", "sell_car" to "view_sellcar")

        /** The notifications [account] receives: its own assignment alerts, and the other kinds it may view. */
        fun visible(db: Db, account: Account): List<JSONObject> = db.notifications.filter { n ->
            val to = if (n.isNull("recipient_id")) null else n.optLong("recipient_id")
            when (val kind = n.optString("kind")) {
                "assignment" -> to == account.id
                else -> (to == null || to == account.id) && VIEW[kind]?.let(account::can) == true
            }
        }

        fun isRead(n: JSONObject, account: Account): Boolean =
            n.optJSONArray("read_by")?.let { ids -> (0 until ids.length()).any { ids.optLong(it) == account.id } } == true

        /** [visible] and not read by [account], newest first. */
        fun unread(db: Db, account: Account): List<JSONObject> =
            visible(db, account).filterNot { isRead(it, account) }
                .sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optLong("id") })
    }
}
