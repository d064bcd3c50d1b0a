/*
 * Handles a car's images on the server: loading the current set, uploading a main or gallery photo
 * as multipart form data, and deleting images with a JSON POST. Each request builds its connection
 * through createConnection, which sets the base URL, the car path, the bearer token and a JSON
 * Accept header, and turns the reply into a VehicleImagesResult through readResult. Exceptions are
 * caught and returned as Error results, so callers only branch on Success or Error. Connections
 * are disconnected in finally blocks after the reply has been read.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object CarImagesApi {
    /**
     * Upload cap of 8,388,608 bytes, enforced while the file streams. Exactly this many bytes
     * pass; one more is rejected.
     */
    private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024

    suspend fun load(context: Context, token: String, carId: Long): VehicleImagesResult =
        withContext(Dispatchers.IO) {
            try {
                val connection = createConnection(context, token, carId, "images/", "GET")
                try {
                    readResult(connection)
                } finally {
                    connection.disconnect()
                }
            } catch (error: Exception) {
                VehicleImagesResult.Error(error.message ?: "Unable to load photographs.")
            }
        }

    suspend fun uploadMain(
        context: Context,
        token: String,
        carId: Long,
        uri: Uri
    ): VehicleImagesResult = withContext(Dispatchers.IO) {
        uploadSingle(context, token, carId, "main_image", uri)
    }

    suspend fun uploadGallery(
        context: Context,
        token: String,
        carId: Long,
        uris: List<Uri>
    ): VehicleImagesResult = withContext(Dispatchers.IO) {
        // Checked first, so an empty selection never opens a connection.
        if (uris.isEmpty()) return@withContext VehicleImagesResult.Error("Please select gallery photographs.")
        // Holds only the parsed data of the most recent successful upload. That data is what the
        // caller receives.
        var latest: VehicleImagesData? = null
        // Uploads run one after another and stop at the first failure. Photos already sent stay
        // saved. Index equals the number already uploaded, so failing on the third of five reports
        // "2 of 5 images uploaded."
        uris.forEachIndexed { index, uri ->
            when (val result = uploadSingle(context, token, carId, "gallery_images", uri)) {
                is VehicleImagesResult.Success -> latest = result.data
                is VehicleImagesResult.Error -> {
                    return@withContext VehicleImagesResult.Error(
                        "$index of ${uris.size} images uploaded. ${result.message} Refresh the gallery to see saved images."
                    )
                }
            }
        }
        // The list is non-empty and every failure returns early, so latest is set whenever this
        // line is reached. The elvis branch only satisfies the nullable type.
        VehicleImagesResult.Success(latest ?: return@withContext VehicleImagesResult.Error("No photographs uploaded."))
    }

    /**
     * Sends kind "main" with no image_id field. Gallery deletes add the id of the photo to remove.
     */
    suspend fun deleteMain(context: Context, token: String, carId: Long): VehicleImagesResult =
        deleteImage(context, token, carId, "main", null)

    suspend fun deleteGallery(
        context: Context,
        token: String,
        carId: Long,
        imageId: Long
    ): VehicleImagesResult = deleteImage(context, token, carId, "gallery", imageId)

    private suspend fun deleteImage(
        context: Context,
        token: String,
        carId: Long,
        kind: String,
        imageId: Long?
    ): VehicleImagesResult = withContext(Dispatchers.IO) {
        // Declared outside try so finally can disconnect even when building or writing the body
        // throws.
        var connection: HttpURLConnection? = null
        try {
            val body = JSONObject().put("kind", kind).apply {
                if (imageId != null) put("image_id", imageId)
            }
            connection = createConnection(context, token, carId, "images/delete/", "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            readResult(connection)
        } catch (error: Exception) {
            VehicleImagesResult.Error(error.message ?: "Unable to delete photograph.")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Runs blocking I/O without switching dispatcher, so it relies on callers already being on
     * Dispatchers.IO.
     */
    private fun uploadSingle(
        context: Context,
        token: String,
        carId: Long,
        fieldName: String,
        uri: Uri
    ): VehicleImagesResult {
        var connection: HttpURLConnection? = null
        try {
            val resolver = context.contentResolver
            val mimeType = resolver.getType(uri)?.lowercase(Locale.ROOT).orEmpty()
            // A missing type becomes an empty string and is rejected like any unsupported type,
            // before a connection is opened.
            val extension = when (mimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> return VehicleImagesResult.Error("Only JPG, PNG and WEBP images are supported.")
            }
            // nanoTime makes the boundary unlikely to occur inside the image bytes, which would
            // break multipart parsing.
            val boundary = "DalneVik${System.nanoTime()}"
            connection = createConnection(context, token, carId, "images/", "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            val filename = "vehicle_${System.nanoTime()}.$extension"
            // Body layout is one part header, the raw file bytes, then the closing delimiter. use
            // closes the stream before readResult asks for the response code.
            connection.outputStream.use { output ->
                val header = "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$filename\"\r\n" +
                    "Content-Type: $mimeType\r\n\r\n"
                output.write(header.toByteArray(Charsets.UTF_8))
                val input = resolver.openInputStream(uri)
                    ?: throw IllegalStateException("Unable to read selected photograph.")
                input.use { stream ->
                    var total = 0L
                    val buffer = ByteArray(16384)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count == -1) break
                        total += count
                        // Checked before writing, so the chunk that crosses the cap is never sent.
                        // The exception is caught below and its message becomes the Error text.
                        if (total > MAX_IMAGE_BYTES) {
                            throw IllegalArgumentException("Each photograph must be 8 MB or smaller.")
                        }
                        output.write(buffer, 0, count)
                    }
                }
                output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            return readResult(connection)
        } catch (error: Exception) {
            return VehicleImagesResult.Error(error.message ?: "Image upload failed.")
        } finally {
            connection?.disconnect()
        }
    }

    private fun createConnection(
        context: Context,
        token: String,
        carId: Long,
        suffix: String,
        method: String
    ): HttpURLConnection {
        // Trimming avoids a double slash when the configured base URL ends with one.
        val base = ApiConfig.getBaseUrl(context).trimEnd('/')
        val url = URL("$base/inventory/cars/$carId/$suffix")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Values are in milliseconds: 20 seconds to connect and 30 seconds per read.
            connectTimeout = 20_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }
    }

    private fun readResult(connection: HttpURLConnection): VehicleImagesResult {
        val code = connection.responseCode
        // errorStream can be null for some failures; the null-safe chain below then yields an
        // empty body.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // A non-JSON body throws inside runCatching and a missing detail gives an empty
            // string. Both fall back to the generic text, for example "Image request failed (HTTP
            // 413)."
            val message = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                .orEmpty()
                .ifBlank { "Image request failed (HTTP $code)." }
            return VehicleImagesResult.Error(message)
        }
        return try {
            // Missing required fields such as car_id or permissions make parsing throw, which is
            // reported as an unreadable response.
            VehicleImagesResult.Success(parseImages(JSONObject(body)))
        } catch (_: Exception) {
            VehicleImagesResult.Error("Unable to read the server image response.")
        }
    }

    private fun parseImages(root: JSONObject): VehicleImagesData {
        val galleryArray = root.optJSONArray("gallery")
        val gallery = mutableListOf<VehicleGalleryPhoto>()
        if (galleryArray != null) {
            for (index in 0 until galleryArray.length()) {
                val image = galleryArray.getJSONObject(index)
                gallery.add(
                    VehicleGalleryPhoto(
                        id = image.getLong("id"),
                        url = image.optString("url").ifBlank { null },
                        altText = image.optString("alt_text")
                    )
                )
            }
        }
        // Required: getJSONObject throws when permissions is absent, failing the whole parse.
        val permissions = root.getJSONObject("permissions")
        return VehicleImagesData(
            carId = root.getLong("car_id"),
            stockId = root.optString("stock_id"),
            isPublished = root.optBoolean("is_published"),
            mainImageUrl = root.optString("main_image_url").takeIf { it.isNotBlank() && it != "null" },
            gallery = gallery,
            permissions = VehicleImagePermissions(
                canAdd = permissions.optBoolean("can_add_images"),
                canChange = permissions.optBoolean("can_change_images"),
                canDelete = permissions.optBoolean("can_delete_images")
            ),
            maxGalleryImages = root.optInt("max_gallery_images", 20)
        )
    }
}
