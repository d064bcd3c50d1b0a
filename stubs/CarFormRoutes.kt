// Stand-in for the app's Django REST server: the car create/edit form, saving it as Draft or publishing it,
// and a car's features.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class CarFormRoutes(standIn: StandIn) : InventoryArea(standIn) {
    init {
        route("GET", "inventory/cars/form/") { call -> form(call, null) }
        route("GET", "inventory/cars/{id}/form/") { call -> form(call, call.id()) }
        route("POST", "inventory/cars/create/") { call -> save(call, null) }
        route("POST", "inventory/cars/{id}/update/") { call -> save(call, call.id()) }
        route("GET", "inventory/cars/{id}/features/", ::features)
        route("POST", "inventory/cars/{id}/features/", ::saveFeatures)
    }

    /** One form field: [type] is select, text, number, decimal, textarea or switch. */
    private class Field(
        val name: String,
        val label: String,
        val type: String,
        val requiredForPublish: Boolean = false,
        val choices: List<String> = emptyList(),
    )

    /** Active brands; with [car], its own brand too even if inactive now. */
    private fun brandNames(car: JSONObject?): List<String> {
        val names = db.brands.filter { it.optBoolean("is_active") }.map { it.optString("name") }.toMutableList()
        car?.optString("brand")?.takeIf { it.isNotBlank() && it !in names }?.let { names += it }
        return names.sorted()
    }

    /** Active models of active brands as (brand, model); with [car], its own pair too. */
    private fun modelPairs(car: JSONObject?): List<Pair<String, String>> {
        val brandsById = db.brands.associateBy { it.optLong("id") }
        val pairs = db.models.mapNotNull { m ->
            val brand = brandsById[m.optLong("brand_id")] ?: return@mapNotNull null
            if (m.optBoolean("is_active") && brand.optBoolean("is_active")) brand.optString("name") to m.optString("name") else null
        }.toMutableList()
        if (car != null && car.optString("model").isNotBlank()) {
            val own = car.optString("brand") to car.optString("model")
            if (own !in pairs) pairs += own
        }
        return pairs.sortedWith(compareBy({ it.first }, { it.second }))
    }

    private fun fields(car: JSONObject?): List<Field> = listOf(
        Field("brand", "Brand", "select", true, brandNames(car)),
        Field("model", "Model", "select", true, modelPairs(car).map { it.second }.distinct()),
        Field("variant", "Variant", "text", true),
        Field("manufacturing_year", "Manufacturing Year", "number", true),
        Field("kilometres", "Kilometres Driven", "number", true),
        Field("fuel", "Fuel", "select", true, FUELS),
        Field("transmission", "Transmission", "select", true, TRANSMISSIONS),
        Field("colour", "Colour", "text", true),
        Field("asking_price", "Asking Price (₹)", "decimal", true),
        Field("purchase_cost", "Purchase Cost (₹)", "decimal"),
        Field("status", "Stock Status", "select", false, listOf("available", "reserved", "hidden") +
            if (car?.optString("status") == "sold") listOf("sold") else emptyList()),
        Field("sold_price", "Sold Price (₹)", "decimal"),
        Field("sold_at", "Sold Date", "date"),
        Field("description", "Description", "textarea"),
        Field("is_featured", "Featured Vehicle", "switch"),
    )

    /** Sold details are set by mark-sold, and a sold car's status is fixed: those fields are read-only. */
    private fun editable(field: Field, car: JSONObject?) = when (field.name) {
        "sold_price", "sold_at" -> false
        "status" -> car?.optString("status") != "sold"
        else -> true
    }

    /** The form (create: default values, no "" key; edit: the car's values, "" = its id). */
    private fun form(call: Call, carId: Long?): Reply {
        val account = call.staff()
        if (!account.can(if (carId == null) "add_car" else "change_car")) {
            haltDetail(403, if (carId == null) "You do not have permission to add vehicles." else "You do not have permission to change this vehicle.")
        }
        val car = carId?.let { car(it) }
        val out = JSONObject()
        out.put("mode", if (car == null) "create" else "edit")
        if (car != null) {
            out.put("", car.optLong("id"))
            out.put("stock_id", car.optString("stock_id"))
            out.put("has_main_image", mainImage(car) != null)
        }
        out.put("fields", arr(fields(car).map { f ->
            val field = obj(
                "name" to f.name,
                "label" to f.label,
                "type" to f.type,
                "value" to value(f, car),
                "editable" to editable(f, car),
                "required_for_publish" to f.requiredForPublish,
            )
            if (f.choices.isNotEmpty()) {
                field.put("choices", arr(f.choices.map { obj("value" to it, "label" to (STATUS_LABELS[it] ?: it)) }))
            }
            field
        }))
        out.put("brands", arr(brandNames(car)))
        out.put("models", arr(modelPairs(car).map { obj("brand" to it.first, "name" to it.second) }))
        return json(out)
    }

    private fun value(field: Field, car: JSONObject?): Any = when {
        field.type == "switch" -> car?.optBoolean(field.name) ?: false
        car == null -> if (field.name == "status") "available" else ""
        car.isNull(field.name) -> ""
        else -> car.get(field.name).toString()
    }

    /**
     * `save_action` draft or publish plus the editable fields. Draft needs brand and model;
     * publish needs every required_for_publish field and a main image. Errors as
     * `{"errors": {field: [{"message", "code"}]}}`; success `{"": id, "stock_id", "message"}`.
     */
    private fun save(call: Call, carId: Long?): Reply {
        val account = call.require(if (carId == null) "add_car" else "change_car")
        val existing = carId?.let { car(it) }
        val body = call.json
        val action = body.optString("save_action")
        val errors = JSONObject()
        fun error(field: String, message: String, code: String = "invalid") {
            if (!errors.has(field)) errors.put(field, arr(listOf(obj("message" to message, "code" to code))))
        }
        if (action !in setOf("draft", "publish")) error("save_action", "Choose Draft or Publish.")

        val fields = fields(existing).filter { editable(it, existing) }
        val values = LinkedHashMap<String, Any>()
        for (f in fields) {
            values[f.name] = when {
                !body.has(f.name) -> value(f, existing)
                f.type == "switch" -> body.optBoolean(f.name)
                else -> body.optString(f.name).trim()
            }
        }
        fun text(name: String) = values[name]?.toString().orEmpty()

        val brand = text("brand")
        val model = text("model")
        if (brand.isEmpty()) error("brand", "Select a brand.", "required")
        else if (brand !in brandNames(existing)) error("brand", "Select an active brand.")
        if (model.isEmpty()) error("model", "Select a model.", "required")
        else if (brand.isNotEmpty() && (brand to model) !in modelPairs(existing)) error("model", "Select a model of $brand.")
        text("manufacturing_year").takeIf { it.isNotEmpty() }?.let {
            val year = it.toIntOrNull()
            val max = LocalDate.now().year + 1
            if (year == null || year < 1950 || year > max) error("manufacturing_year", "Enter a year between 1950 and $max.")
        }
        text("kilometres").takeIf { it.isNotEmpty() }?.let {
            if (it.toIntOrNull()?.takeIf { km -> km >= 0 } == null) error("kilometres", "Enter the kilometres as a whole number.")
        }
        for (name in listOf("fuel", "transmission", "status")) {
            val choices = fields.firstOrNull { it.name == name }?.choices ?: continue
            if (text(name).isNotEmpty() && text(name) !in choices) error(name, "Select a valid choice.")
        }
        text("asking_price").takeIf { it.isNotEmpty() }?.let {
            if (amount(it)?.takeIf { p -> p.signum() > 0 } == null) error("asking_price", "Enter a price greater than zero with up to 2 decimals.")
        }
        text("purchase_cost").takeIf { it.isNotEmpty() }?.let {
            if (amount(it) == null) error("purchase_cost", "Enter an amount with up to 2 decimals.")
        }
        if (action == "publish") {
            for (f in fields(existing).filter { it.requiredForPublish }) {
                val v = if (editable(f, existing)) text(f.name) else value(f, existing).toString()
                if (v.isEmpty()) error(f.name, "${f.label} is required to publish.", "required")
            }
            if (existing == null || mainImage(existing) == null) {
                error("main_image", "Upload a main image before publishing.", "required")
            }
        }
        if (errors.length() > 0) {
            // In form order: the client shows the first field's message.
            val ordered = JSONObject()
            (listOf("save_action") + fields(existing).map { it.name } + "main_image")
                .filter { errors.has(it) }.forEach { ordered.put(it, errors.get(it)) }
            return json(obj("errors" to ordered, "detail" to "Please correct the highlighted fields."), 400)
        }

        val car = existing ?: obj(
            "id" to db.nextId("cars"),
            "stock_id" to nextStockId(),
            "status" to "available",
            "additional_cost" to "0.00",
            "sold_price" to "",
            "sold_at" to "",
            "standard_features" to JSONArray(),
            "custom_features" to JSONArray(),
            "created_at" to now(),
        )
        for ((name, v) in values) {
            car.put(name, when (name) {
                "manufacturing_year", "kilometres" -> (v as String).toIntOrNull() ?: JSONObject.NULL
                "asking_price", "purchase_cost" -> (v as String).takeIf { it.isNotEmpty() }?.let { money(amount(it)!!) } ?: ""
                "status" -> (v as String).ifEmpty { car.optString("status", "available") }
                else -> v
            })
        }
        car.put("publish_status", if (action == "publish") "published" else "draft")
        touch(car)
        if (existing == null) db.cars += car
        val stockId = car.optString("stock_id")
        return json(obj(
            "" to car.optLong("id"),
            "stock_id" to stockId,
            "message" to if (action == "publish") "Vehicle $stockId published." else "Vehicle $stockId saved as Draft.",
        ), if (existing == null) 201 else 200)
    }

    private fun stockNumbers() =
        db.cars.mapNotNull { Regex("STK-(\\d+)").matchEntire(it.optString("stock_id"))?.groupValues?.get(1)?.toIntOrNull() }

    /** The highest stock number so far, from the seed on (a deleted car's stock id is not handed out again). */
    private var lastStockNumber = stockNumbers().maxOrNull() ?: 0

    private fun nextStockId(): String {
        lastStockNumber = maxOf(stockNumbers().maxOrNull() ?: 0, lastStockNumber) + 1
        return "STK-%03d".format(lastStockNumber)
    }

    // ---- features ------------------------------------------------------------------------

    private fun featurePermissions(account: Account) = obj(
        "can_view" to account.can("view_car"),
        "can_add" to account.can("change_car"),
        "can_change" to account.can("change_car"),
        "can_delete" to account.can("delete_car"),
    )

    private fun featuresPayload(car: JSONObject, account: Account) = obj(
        "car_id" to car.optLong("id"),
        "stock_id" to car.optString("stock_id"),
        "standard_options" to arr(db.featureOptions.map { obj("value" to it.optString("value"), "label" to it.optString("label")) }),
        "selected_standard" to arr(car.optJSONArray("standard_features")?.strings().orEmpty()),
        "custom_features" to arr(car.optJSONArray("custom_features")?.objects().orEmpty()
            .map { obj("id" to it.optLong("id"), "name" to it.optString("name")) }),
        "permissions" to featurePermissions(account),
    )

    private fun features(call: Call): Reply {
        val account = call.staff()
        if (!account.can("view_car")) haltDetail(403, "You do not have permission to view these features.")
        return json(featuresPayload(car(call.id()), account))
    }

    /**
     * The complete desired selection. Known option values only; custom names trimmed, unique
     * (ignoring case, also against option values and labels), at most 150 characters, 100 features
     * in all. Adding needs change_car, removing saved ones delete_car. Kept custom features keep their ids.
     */
    private fun saveFeatures(call: Call): Reply {
        val account = call.require("change_car")
        val car = car(call.id())
        val standardJson = call.json.optJSONArray("standard_features")
        val customJson = call.json.optJSONArray("custom_features")
        if (standardJson == null || customJson == null) {
            return detail(400, "Send standard_features and custom_features as lists.")
        }
        val options = db.featureOptions
        val optionValues = options.map { it.optString("value") }
        val standard = standardJson.strings().distinct()
        standard.firstOrNull { it !in optionValues }?.let { return detail(400, "Unknown standard feature: $it.") }
        val custom = customJson.strings().map { it.trim() }
        val taken = options.flatMap { listOf(it.optString("value"), it.optString("label")) }.map { it.lowercase() }.toMutableSet()
        for (name in custom) {
            if (name.isEmpty()) return detail(400, "Enter a feature name.")
            if (name.length > 150) return detail(400, "Feature names can have at most 150 characters.")
            if (!taken.add(name.lowercase())) return detail(400, "The feature \"$name\" already exists.")
        }
        if (standard.size + custom.size > 100) return detail(400, "Maximum feature limit reached.")

        val savedStandard = car.optJSONArray("standard_features")?.strings().orEmpty()
        val savedCustom = car.optJSONArray("custom_features")?.objects().orEmpty()
        val adds = standard.any { it !in savedStandard } || custom.any { n -> savedCustom.none { it.optString("name") == n } }
        val removes = savedStandard.any { it !in standard } || savedCustom.any { it.optString("name") !in custom }
        if (removes && !account.can("delete_car")) {
            return detail(403, "Previously saved features cannot be removed with your current user permissions.")
        }
        val kept = custom.map { name ->
            savedCustom.firstOrNull { it.optString("name") == name } ?: obj("id" to newFeatureId(), "name" to name)
        }
        car.put("standard_features", arr(optionValues.filter { it in standard }))
        car.put("custom_features", arr(kept))
        if (adds || removes) touch(car)
        return json(featuresPayload(car, account))
    }

    private fun featureIds() = db.cars.flatMap { c -> c.optJSONArray("custom_features")?.objects().orEmpty() }.map { it.optLong("id") }

    /** The highest custom feature id so far: ids are unique over all cars and never reused. */
    private var lastFeatureId = featureIds().maxOrNull() ?: 0L

    private fun newFeatureId(): Long {
        lastFeatureId = maxOf(featureIds().maxOrNull() ?: 0L, lastFeatureId) + 1
        return lastFeatureId
    }

    private companion object {
        val FUELS = listOf("Petrol", "Diesel", "CNG", "Electric", "Hybrid")
        val TRANSMISSIONS = listOf("Manual", "Automatic")
    }
}
