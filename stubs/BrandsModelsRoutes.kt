// Stand-in for the app's Django REST server: brands and models master data.
package standin

import org.json.JSONObject

/**
 * Brands and models. Permissions use the role codenames view_brand, add_brand, change_brand and
 * delete_brand for both kinds. Cars name their brand and model, so renames carry over to them.
 */
class BrandsModelsRoutes(standIn: StandIn) : InventoryArea(standIn) {
    init {
        route("GET", "inventory/brands-models/", ::load)
        route("POST", "inventory/brands-models/action/", ::action)
    }

    /** Brands (with model_count), models (with brand_name and brand_active) and the permission block. */
    private fun load(call: Call): Reply {
        val account = call.staff()
        if (!account.can("view_brand")) haltDetail(403, "You do not have permission to view brands and models.")
        return json(payload(account))
    }

    /** Add / edit / toggle / delete of a brand or model; answers a message and the refreshed lists. */
    private fun action(call: Call): Reply {
        val account = call.staff()
        val body = call.json
        val kind = body.optString("kind")
        val action = body.optString("action")
        if (kind !in setOf("brand", "model")) return detail(400, "Unknown kind \"$kind\".")
        val verb = when (action) {
            "add" -> "add"
            "edit", "toggle" -> "change"
            "delete" -> "delete"
            else -> return detail(400, "Unknown action \"$action\".")
        }
        val noun = if (kind == "brand") "brands" else "models"
        if (!account.can("${verb}_brand")) haltDetail(403, "You do not have permission to ${if (verb == "change") "change" else verb} $noun.")

        val table = if (kind == "brand") db.brands else db.models
        val label = if (kind == "brand") "Brand" else "Model"
        val item = if (action == "add") null else {
            if (!body.has("id")) return detail(400, "$label id is required.")
            db.find(if (kind == "brand") "brands" else "models", body.optLong("id")) ?: return detail(404, "$label not found.")
        }

        val message: String
        when (action) {
            "add", "edit" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty()) return detail(400, "Enter a ${kind} name.")
                if (name.length > 100) return detail(400, "$label names can have at most 100 characters.")
                if (kind == "brand") {
                    db.brands.firstOrNull { it !== item && it.optString("name").equals(name, true) }
                        ?.let { return detail(400, "A brand named \"${it.optString("name")}\" already exists.") }
                    if (item == null) {
                        val brand = obj("id" to db.nextId("brands"), "name" to name, "is_active" to true, "updated_at" to now())
                        db.brands += brand
                        message = "Brand \"$name\" added."
                        return json(payload(account).put("success", true).put("message", message).put("id", brand.optLong("id")))
                    }
                    val old = item.optString("name")
                    db.cars.filter { it.optString("brand") == old }.forEach { it.put("brand", name) }
                    item.put("name", name)
                    message = "Brand \"$old\" renamed to \"$name\"."
                } else {
                    if (body.isNull("brand_id")) return detail(400, "Select a brand for the model.")
                    val brand = db.find("brands", body.optLong("brand_id")) ?: return detail(400, "Select a valid brand.")
                    db.models.firstOrNull { it !== item && it.optLong("brand_id") == brand.optLong("id") && it.optString("name").equals(name, true) }
                        ?.let { return detail(400, "${brand.optString("name")} already has a model named \"${it.optString("name")}\".") }
                    if (item == null) {
                        val model = obj("id" to db.nextId("models"), "brand_id" to brand.optLong("id"), "name" to name,
                            "is_active" to true, "updated_at" to now())
                        db.models += model
                        message = "Model \"$name\" added to ${brand.optString("name")}."
                        return json(payload(account).put("success", true).put("message", message).put("id", model.optLong("id")))
                    }
                    val oldBrand = brandName(item)
                    val old = item.optString("name")
                    db.cars.filter { it.optString("brand") == oldBrand && it.optString("model") == old }.forEach {
                        it.put("brand", brand.optString("name"))
                        it.put("model", name)
                    }
                    item.put("name", name)
                    item.put("brand_id", brand.optLong("id"))
                    message = "Model \"$name\" saved."
                }
                item.put("updated_at", now())
            }
            "toggle" -> {
                val active = !item!!.optBoolean("is_active")
                item.put("is_active", active)
                item.put("updated_at", now())
                message = "$label \"${item.optString("name")}\" ${if (active) "activated" else "deactivated"}."
            }
            else -> {
                val name = item!!.optString("name")
                if (kind == "brand") {
                    val models = db.models.count { it.optLong("brand_id") == item.optLong("id") }
                    if (models > 0) {
                        return detail(400, "Brand \"$name\" has ${count(models, "model")} and cannot be deleted. Deactivate it instead.")
                    }
                }
                val cars = db.cars.count {
                    it.optString("brand") == (if (kind == "brand") name else brandName(item)) &&
                        (kind == "brand" || it.optString("model") == name)
                }
                if (cars > 0) {
                    return detail(400, "$label \"$name\" is used by ${count(cars, "vehicle")} and cannot be deleted. Deactivate it instead.")
                }
                table.remove(item)
                message = "$label \"$name\" deleted."
            }
        }
        return json(payload(account).put("success", true).put("message", message).put("id", item.optLong("id")))
    }

    private fun brandName(model: JSONObject): String = db.find("brands", model.optLong("brand_id"))?.optString("name").orEmpty()

    private fun payload(account: Account): JSONObject {
        val brands = db.brands.sortedBy { it.optString("name").lowercase() }
        val byId = db.brands.associateBy { it.optLong("id") }
        val models = db.models.sortedWith(compareBy({ byId[it.optLong("brand_id")]?.optString("name")?.lowercase() }, { it.optString("name").lowercase() }))
        return obj(
            "brands" to arr(brands.map { b ->
                obj(
                    "id" to b.optLong("id"),
                    "name" to b.optString("name"),
                    "model_count" to db.models.count { it.optLong("brand_id") == b.optLong("id") },
                    "is_active" to b.optBoolean("is_active"),
                    "updated_at" to b.optString("updated_at"),
                )
            }),
            "models" to arr(models.map { m ->
                val brand = byId[m.optLong("brand_id")]
                obj(
                    "id" to m.optLong("id"),
                    "name" to m.optString("name"),
                    "brand_id" to m.optLong("brand_id"),
                    "brand_name" to brand?.optString("name").orEmpty(),
                    "brand_active" to (brand?.optBoolean("is_active") == true),
                    "is_active" to m.optBoolean("is_active"),
                    "updated_at" to m.optString("updated_at"),
                )
            }),
            "permissions" to obj(
                "add_brand" to account.can("add_brand"),
                "change_brand" to account.can("change_brand"),
                "delete_brand" to account.can("delete_brand"),
                "add_model" to account.can("add_brand"),
                "change_model" to account.can("change_brand"),
                "delete_model" to account.can("delete_brand"),
            ),
        )
    }
}
