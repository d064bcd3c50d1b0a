// Stand-in for the app's Django REST server: the dashboard summary.
package standin

import java.time.LocalDate
import java.time.YearMonth

class DashboardRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "dashboard/summary/", ::summary)
    }

    /**
     * `{"date", "stats", "recent_requests", "recent_cars"}` from the current state; "today" and
     * "this month" are the server's local date.
     */
    private fun summary(call: Call): Reply {
        val account = call.staff()
        val today = LocalDate.now()
        val month = YearMonth.from(today)
        fun inMonth(text: String) = EnquiryRoutes.dateOf(text)?.let { YearMonth.from(it) == month } == true
        fun isToday(text: String) = EnquiryRoutes.dateOf(text) == today

        // Every enquiry as (type, record, what it is about).
        val enquiries = db.testDrives.map { Triple("test_drive", it, EnquiryRoutes.carName(db.find("cars", it.optLong("car_id")))) } +
            db.bookings.map { Triple("booking", it, EnquiryRoutes.carName(db.find("cars", it.optLong("car_id")))) } +
            db.sellCar.map { s ->
                Triple("sell_car", s, listOf(s.optString("brand"), s.optString("model"), s.optString("manufacturing_year"))
                    .filter { it.isNotBlank() && it != "0" }.joinToString(" "))
            } +
            db.table("contact_enquiries").map { Triple("contact", it, it.optString("subject")) }
        fun newOf(type: String) = enquiries.count { it.first == type && it.second.optString("status") == "new" }

        val stats = obj(
            "available_cars" to db.cars.count { it.optString("status") == "available" },
            "reserved_cars" to db.cars.count { it.optString("status") == "reserved" },
            "sold_this_month" to db.cars.count { it.optString("status") == "sold" && inMonth(it.optString("sold_at")) },
            "cars_added_this_month" to db.cars.count { inMonth(it.optString("created_at")) },
            "test_drives_today" to db.testDrives.count { it.optString("preferred_date") == today.toString() && it.optString("status") != "cancelled" },
            "new_test_drives" to newOf("test_drive"),
            "new_bookings" to newOf("booking"),
            "new_sell_car" to newOf("sell_car"),
            "new_contact" to newOf("contact"),
            "new_enquiries" to enquiries.count { it.second.optString("status") == "new" },
            "enquiries_today" to enquiries.count { isToday(it.second.optString("created_at")) },
            "unread_notifications" to NotificationRoutes.unread(db, account).size,
        )
        val requests = enquiries.sortedByDescending { it.second.optString("created_at") }.take(RECENT).map { (type, e, about) ->
            obj("type" to type, "customer" to e.optString("customer_name"), "summary" to about,
                "status" to e.optString("status"), "created_at" to e.optString("created_at"))
        }
        val cars = db.cars.sortedByDescending { it.optString("created_at") }.take(RECENT).map { car ->
            obj("name" to EnquiryRoutes.carName(car), "stock_id" to car.optString("stock_id"),
                "year" to car.optInt("manufacturing_year").takeIf { it > 0 }, "status" to car.optString("status"),
                "main_image_url" to car.optString("main_image_url").takeUnless { it.isBlank() || it == "null" })
        }
        return json(obj("date" to today.toString(), "stats" to stats, "recent_requests" to arr(requests), "recent_cars" to arr(cars)))
    }

    private companion object {
        const val RECENT = 5
    }
}
