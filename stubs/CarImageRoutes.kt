// Stand-in for the app's Django REST server: a car's main image and gallery and the
// image files themselves, kept in memory in the `car_images` table.
package standin

import org.json.JSONObject
import java.util.Base64

class CarImageRoutes(standIn: StandIn) : InventoryArea(standIn) {
    init {
        route("GET", "inventory/cars/{id}/images/", ::load)
        route("POST", "inventory/cars/{id}/images/", ::upload)
        route("POST", "inventory/cars/{id}/images/delete/", ::delete)
        route("GET", "/media/cars/{carId}/{file}", ::file)
    }

    /** The images payload. */
    private fun load(call: Call): Reply {
        val account = call.staff()
        if (!account.can("view_car")) haltDetail(403, "You do not have permission to view this vehicle.")
        return json(payload(car(call.id()), account))
    }

    /**
     * Multipart with `main_image` (replaces the main image) or `gallery_images` (one or more
     * files, up to [MAX_GALLERY_IMAGES] in all); JPEG, PNG or WEBP of at most 8 MiB each.
     */
    private fun upload(call: Call): Reply {
        val account = call.require("change_car")
        val car = car(call.id())
        val main = call.parts.filter { it.name == "main_image" }
        val gallery = call.parts.filter { it.name == "gallery_images" }
        if (main.isEmpty() && gallery.isEmpty()) return detail(400, "Select a photograph to upload.")
        if (main.size > 1) return detail(400, "Upload one main image at a time.")
        (main + gallery).forEach { part -> check(part)?.let { return detail(400, it) } }
        val free = MAX_GALLERY_IMAGES - gallery(car).size
        if (gallery.size > free) {
            return detail(400, "You can add only ${free.coerceAtLeast(0)} more gallery images.")
        }
        val now = now()
        main.firstOrNull()?.let { part ->
            mainImage(car)?.let { images.remove(it) }
            images += record(car, "main", part, "${carName(car)} main image", now)
        }
        gallery.forEach { part ->
            images += record(car, "gallery", part, "${carName(car)} photo ${gallery(car).size + 1}", now)
        }
        touch(car)
        return json(payload(car, account))
    }

    /** `{"kind": "main"}` (not while published) or `{"kind": "gallery", "image_id": N}`. */
    private fun delete(call: Call): Reply {
        val account = call.require("delete_car")
        val car = car(call.id())
        when (call.json.optString("kind")) {
            "main" -> {
                val image = mainImage(car) ?: return detail(404, "This vehicle has no main image.")
                if (isPublished(car)) return detail(400, "Published vehicles must retain a main image.")
                images.remove(image)
            }
            "gallery" -> {
                val id = call.json.optLong("image_id", -1)
                val image = gallery(car).firstOrNull { it.optLong("id") == id }
                    ?: return detail(404, "Photograph not found.")
                images.remove(image)
            }
            else -> return detail(400, "Unknown image kind.")
        }
        touch(car)
        return json(payload(car, account))
    }

    /** The stored bytes with their content type, no authentication. */
    private fun file(call: Call): Reply {
        val id = call.param("file").substringBefore('.').toLongOrNull()
        val image = images.firstOrNull { it.optLong("id") == id && it.optLong("car_id") == call.id("carId") }
            ?: return detail(404, "Not found.")
        return Reply(200, imageBytes(image), image.optString("content_type"))
    }

    private fun payload(car: JSONObject, account: Account) = obj(
        "car_id" to car.optLong("id"),
        "stock_id" to car.optString("stock_id"),
        "is_published" to isPublished(car),
        "main_image_url" to (mainImage(car)?.let { imageUrl(it) } ?: ""),
        "gallery" to arr(gallery(car).map {
            obj("id" to it.optLong("id"), "url" to imageUrl(it), "alt_text" to it.optString("alt_text"))
        }),
        "permissions" to obj(
            "can_add_images" to account.can("change_car"),
            "can_change_images" to account.can("change_car"),
            "can_delete_images" to account.can("delete_car"),
        ),
        "max_gallery_images" to MAX_GALLERY_IMAGES,
    )

    /** The refusal text for a file that is not a JPEG, PNG or WEBP image of at most 8 MiB, or null. */
    private fun check(part: Part): String? {
        val type = part.contentType.orEmpty().lowercase()
        if (type !in setOf("image/jpeg", "image/png", "image/webp")) return "Only JPG, PNG and WEBP images are supported."
        if (part.bytes.isEmpty()) return "The submitted file is empty."
        if (part.bytes.size > MAX_IMAGE_BYTES) return "Each photograph must be 8 MB or smaller."
        val b = part.bytes
        fun starts(vararg sig: Int) = b.size >= sig.size && sig.indices.all { (b[it].toInt() and 0xFF) == sig[it] }
        val valid = when (type) {
            "image/jpeg" -> starts(0xFF, 0xD8, 0xFF)
            "image/png" -> starts(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
            else -> starts(0x52, 0x49, 0x46, 0x46) && b.size >= 12 && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP"
        }
        return if (valid) null else "Upload a valid image. The file you uploaded was either not an image or a corrupted image."
    }

    private fun record(car: JSONObject, kind: String, part: Part, altText: String, now: String) = obj(
        "id" to db.nextId("car_images"),
        "car_id" to car.optLong("id"),
        "kind" to kind,
        "content_type" to part.contentType.orEmpty().lowercase(),
        "alt_text" to altText,
        "data_base64" to Base64.getEncoder().encodeToString(part.bytes),
        "created_at" to now,
    )

    companion object {
        /** The gallery limit the server reports as max_gallery_images. */
        const val MAX_GALLERY_IMAGES = 10
        const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
    }
}
