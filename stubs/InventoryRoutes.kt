// Stand-in for the app's Django REST server: the car inventory list, car detail, stock status, mark sold,
// additional cost, unpublish and delete.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64

/**
 * What the inventory areas share: car lookups, the car's JSON as the list and detail serve it, its
 * images (table `car_images`, bytes as base64) and the permission blocks of an account.
 * Permissions map to role codenames: view_car, add_car, change_car, delete_car.
 */
abstract class InventoryArea(standIn: StandIn) : Area(standIn) {

    /** The car with [id], or 404 `{"detail": "Vehicle not found."}`. */
    fun car(id: Long): JSONObject = db.find("cars", id) ?: haltDetail(404, "Vehicle not found.")

    val images: MutableList<JSONObject> get() = db.table("car_images")

    fun mainImage(car: JSONObject): JSONObject? =
        images.firstOrNull { it.optLong("car_id") == car.optLong("id") && it.optString("kind") == "main" }

    fun gallery(car: JSONObject): List<JSONObject> =
        images.filter { it.optLong("car_id") == car.optLong("id") && it.optString("kind") == "gallery" }

    /** The absolute, unauthenticated URL the image bytes are served at (see [CarImageRoutes]). */
    fun imageUrl(image: JSONObject): String {
        val ext = when (image.optString("content_type")) {
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            else -> "png"
        }
        return "${standIn.url}/media/cars/${image.optLong("car_id")}/${image.optLong("id")}.$ext"
    }

    fun imageBytes(image: JSONObject): ByteArray = Base64.getDecoder().decode(image.optString("data_base64"))

    fun isPublished(car: JSONObject) = car.optString("publish_status") == "published"

    /** "Toyota Innova Crysta". */
    fun carName(car: JSONObject) = listOf(car.optString("brand"), car.optString("model"))
        .filter { it.isNotBlank() }.joinToString(" ")

    /** The `permissions` block of the list and the detail. */
    fun carPermissions(account: Account) = obj(
        "can_view" to account.can("view_car"),
        "can_add" to account.can("add_car"),
        "can_edit" to account.can("change_car"),
        "can_delete" to account.can("delete_car"),
        "can_view_asking_price" to account.can("view_car"),
    )

    /** A car as a list row; asking_price only for accounts that may see it; absent URLs left out. */
    fun carRow(car: JSONObject, account: Account): JSONObject {
        val row = obj(
            "id" to car.optLong("id"),
            "stock_id" to car.optString("stock_id"),
            "name" to carName(car),
            "brand" to car.optString("brand"),
            "model" to car.optString("model"),
            "variant" to car.optString("variant"),
            "manufacturing_year" to car.opt("manufacturing_year"),
            "kilometres" to car.opt("kilometres"),
            "fuel" to car.optString("fuel"),
            "transmission" to car.optString("transmission"),
            "status" to car.optString("status"),
            "status_label" to STATUS_LABELS[car.optString("status")].orEmpty(),
            "publish_status" to car.optString("publish_status"),
            "is_published" to isPublished(car),
        )
        if (account.can("view_car") && car.optString("asking_price").isNotBlank()) {
            row.put("asking_price", car.optString("asking_price"))
        }
        mainImage(car)?.let { row.put("main_image_url", imageUrl(it)) }
        if (isPublished(car)) row.put("share_url", "${standIn.url}/cars/${car.optLong("id")}/")
        return row
    }

    /**
     * Truncated to whole seconds, unlike Django REST framework's default DateTimeField output,
     * which keeps any microseconds a timestamp has.
     */
    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    fun touch(car: JSONObject) {
        car.put("updated_at", now())
    }

    companion object {
        val STATUS_LABELS = mapOf("available" to "Available", "reserved" to "Reserved", "hidden" to "Hidden", "sold" to "Sold")

        /** A plain non-negative decimal with at most two decimals ("1e3" and "-1" are not), or null. */
        fun amount(text: String): BigDecimal? {
            if (!Regex("\\d+(\\.\\d{1,2})?").matches(text.trim())) return null
            return BigDecimal(text.trim()).setScale(2)
        }

        /** "1 vehicle", "2 vehicles". */
        fun count(n: Int, noun: String) = "$n $noun${if (n == 1) "" else "s"}"

        fun money(value: BigDecimal): String = value.setScale(2).toPlainString()

        fun money(text: String): BigDecimal = text.toBigDecimalOrNull() ?: BigDecimal.ZERO

        fun date(text: String): LocalDate? =
            if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(text)) runCatching { LocalDate.parse(text) }.getOrNull() else null
    }
}

class InventoryRoutes(standIn: StandIn) : InventoryArea(standIn) {
    init {
        route("GET", "inventory/cars/", ::list)
        route("GET", "inventory/cars/{id}/", ::detail)
        route("POST", "inventory/cars/{id}/status/", ::status)
        route("POST", "inventory/cars/{id}/mark-sold/", ::markSold)
        route("GET", "inventory/cars/{id}/additional-cost/", ::cost)
        route("POST", "inventory/cars/{id}/additional-cost/", ::updateCost)
        route("POST", "inventory/cars/{id}/publishing/", ::unpublish)
        route("POST", "inventory/cars/{id}/delete/", ::delete)
    }

    /** Newest first, filtered by q (stock id, name, variant), status and publish; DRF-style 404 past the last page. */
    private fun list(call: Call): Reply {
        val account = call.staff()
        if (!account.can("view_car")) haltDetail(403, "You do not have inventory access.")
        val page = call.q("page").toIntOrNull() ?: 1
        val pageSize = (call.q("page_size").toIntOrNull() ?: 20).coerceIn(1, 50)
        val q = call.q("q").trim()
        val status = call.q("status")
        val publish = call.q("publish")
        val matching = db.cars
            .filter { q.isEmpty() || it.optString("stock_id").contains(q, true) ||
                "${carName(it)} ${it.optString("variant")}".contains(q, true) }
            .filter { status.isEmpty() || it.optString("status") == status }
            .filter { publish.isEmpty() || it.optString("publish_status") == publish }
            .sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optLong("id") })
        val pages = maxOf(1, (matching.size + pageSize - 1) / pageSize)
        if (page < 1 || page > pages) haltDetail(404, "Invalid page.")
        val rows = matching.drop((page - 1) * pageSize).take(pageSize).map { carRow(it, account) }
        return json(obj(
            "results" to arr(rows),
            "pagination" to obj(
                "page" to page,
                "page_size" to pageSize,
                "total" to matching.size,
                "pages" to pages,
                "has_next" to (page < pages),
                "has_previous" to (page > 1),
            ),
            "permissions" to carPermissions(account),
        ))
    }

    /**
     * The car under the key "" (as CarDetailApi and CarFormApi read it) and the permission block.
     * Costs and profit only for accounts with view_profit_report.
     */
    private fun detail(call: Call): Reply {
        val account = call.staff()
        if (!account.can("view_car")) haltDetail(403, "You do not have permission to view this vehicle.")
        val car = car(call.id())
        val out = carRow(car, account)
        out.put("colour", car.optString("colour"))
        out.put("description", car.optString("description"))
        out.put("is_featured", car.optBoolean("is_featured"))
        if (car.optString("status") == "sold") {
            out.put("sold_price", car.optString("sold_price"))
            out.put("sold_at", car.optString("sold_at"))
        }
        if (account.can("view_profit_report")) {
            out.put("purchase_cost", car.optString("purchase_cost"))
            out.put("additional_cost", car.optString("additional_cost").ifBlank { "0.00" })
            netProfit(car)?.let { out.put("net_profit", it) }
        }
        val options = db.featureOptions.associate { it.optString("value") to it.optString("label") }
        out.put("standard_features", arr(car.optJSONArray("standard_features")?.strings().orEmpty()
            .map { obj("value" to it, "label" to (options[it] ?: it)) }))
        out.put("custom_features", car.optJSONArray("custom_features") ?: JSONArray())
        out.put("gallery", arr(gallery(car).map { obj("id" to it.optLong("id"), "url" to imageUrl(it), "alt_text" to it.optString("alt_text")) }))
        out.put("created_at", car.optString("created_at"))
        out.put("updated_at", car.optString("updated_at"))
        return json(obj("" to out, "permissions" to carPermissions(account)))
    }

    /** Available / reserved / hidden; a sold car keeps its status (409). */
    private fun status(call: Call): Reply {
        call.require("change_car")
        val car = car(call.id())
        val status = call.json.optString("status")
        if (status !in setOf("available", "reserved", "hidden")) {
            return detail(400, "Choose Available, Reserved or Hidden.")
        }
        if (car.optString("status") == "sold") {
            return detail(409, "Vehicle ${car.optString("stock_id")} is already Sold; its stock status cannot change.")
        }
        car.put("status", status)
        touch(car)
        return json(obj("success" to true, "status" to status,
            "message" to "Vehicle ${car.optString("stock_id")} marked ${STATUS_LABELS[status]}."))
    }

    /** Both clients: sold price and date, optionally the additional cost; refused for a car already sold. */
    private fun markSold(call: Call): Reply {
        call.require("change_car")
        val car = car(call.id())
        val body = call.json
        if (car.optString("status") == "sold") {
            return detail(409, "Vehicle ${car.optString("stock_id")} is already marked Sold.")
        }
        val price = amount(body.optString("sold_price"))
        if (price == null || price.signum() <= 0) return detail(400, "Enter a valid sold price greater than zero.")
        val soldAt = date(body.optString("sold_at")) ?: return detail(400, "Select a valid sold date.")
        var cost: BigDecimal? = null
        if (body.has("additional_cost")) {
            cost = amount(body.optString("additional_cost"))
                ?: return detail(400, "Enter a valid additional cost (0 or more, up to 2 decimals).")
        }
        car.put("status", "sold")
        car.put("sold_price", money(price))
        car.put("sold_at", soldAt.toString())
        if (cost != null) car.put("additional_cost", money(cost))
        touch(car)
        return json(obj("success" to true, "status" to "sold",
            "message" to "Vehicle ${car.optString("stock_id")} marked Sold."))
    }

    /** The car's additional cost; net_profit (sold cars, profit viewers only) = sold - purchase - additional. */
    private fun cost(call: Call): Reply {
        val account = call.staff()
        if (!account.can("view_car")) haltDetail(403, "You do not have permission to view this vehicle.")
        val car = car(call.id())
        val out = obj(
            "additional_cost" to car.optString("additional_cost").ifBlank { "0.00" },
            "can_edit" to account.can("change_car"),
        )
        if (account.can("view_profit_report")) netProfit(car)?.let { out.put("net_profit", it) }
        return json(out)
    }

    /** Sets the additional cost. */
    private fun updateCost(call: Call): Reply {
        call.require("change_car")
        val car = car(call.id())
        if (!call.json.has("additional_cost")) return detail(400, "Additional cost is required.")
        val cost = amount(call.json.optString("additional_cost"))
            ?: return detail(400, "Enter a valid additional cost (0 or more, up to 2 decimals).")
        car.put("additional_cost", money(cost))
        touch(car)
        return json(obj("success" to true, "message" to "Additional Cost of ${car.optString("stock_id")} updated."))
    }

    /** `{"action": "draft"}` moves the car to Draft. */
    private fun unpublish(call: Call): Reply {
        call.require("change_car")
        val car = car(call.id())
        if (call.json.optString("action") != "draft") return detail(400, "Unsupported publishing action.")
        val wasPublished = isPublished(car)
        car.put("publish_status", "draft")
        if (wasPublished) touch(car)
        return json(obj(
            "success" to true,
            "stock_id" to car.optString("stock_id"),
            "publish_status" to "draft",
            "is_published" to false,
            "message" to if (wasPublished) "Vehicle moved to Draft." else "Vehicle is already a Draft.",
        ))
    }

    /**
     * Deletes the car and its images when confirmation_stock_id equals its stock id exactly;
     * refused while bookings or test drives refer to it.
     */
    private fun delete(call: Call): Reply {
        call.require("delete_car")
        val car = car(call.id())
        val stockId = car.optString("stock_id")
        if (call.json.optString("confirmation_stock_id") != stockId) {
            return detail(400, "Stock ID confirmation did not match.")
        }
        val id = car.optLong("id")
        val enquiries = (db.bookings + db.testDrives).count { it.optLong("car_id") == id }
        if (enquiries > 0) {
            return detail(409, "Vehicle $stockId has $enquiries booking or test-drive ${if (enquiries == 1) "enquiry" else "enquiries"} and cannot be deleted. Unpublish it instead.")
        }
        db.cars.remove(car)
        images.removeAll { it.optLong("car_id") == id }
        return json(obj("success" to true, "stock_id" to stockId, "message" to "Vehicle $stockId deleted."))
    }

    private fun netProfit(car: JSONObject): String? {
        if (car.optString("status") != "sold" || car.optString("sold_price").isBlank()) return null
        return money(money(car.optString("sold_price")) - money(car.optString("purchase_cost")) -
            money(car.optString("additional_cost")))
    }
}
