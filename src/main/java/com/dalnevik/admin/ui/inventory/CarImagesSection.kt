/*
 * Renders and manages a vehicle's photographs (a main cover image and a capped gallery) through
 * CarImagesApi, plus a device-only picker for cars not yet saved. DalneVikCarImagesSection loads
 * the data per token and car. It then routes each upload or delete through performOperation, which
 * refuses to start while another is busy, stores the returned data and bumps a revision. That
 * revision is part of VehicleNetworkImage's cache key, so after any change every photo is looked
 * up afresh. fetchPhotoBitmap downloads and downsamples remote images into one process-wide LRU
 * cache shared with VehicleRemoteImage; picked local images are decoded without caching.
 */
package com.dalnevik.admin.ui.inventory

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.CarImagesApi
import com.dalnevik.admin.core.network.VehicleImagesData
import com.dalnevik.admin.core.network.VehicleImagesResult
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Palette private to this file; the soft variants fill badges and notices, and the strong ones
 * colour their text.
 */
private val PhotoRed = Color(0xFFED2426)
private val PhotoBlack = Color(0xFF101115)
private val PhotoMuted = Color(0xFF6B7280)
private val PhotoBackground = Color(0xFFF5F6F8)
private val PhotoBorder = Color(0xFFE6E8ED)
private val PhotoSoftRed = Color(0xFFFFEBED)
private val PhotoGreen = Color(0xFF0D8242)
private val PhotoSoftGreen = Color(0xFFE8F7EE)

// Sized in kilobytes of decoded bitmap memory.
private val photoBitmapCache = object : LruCache<String, Bitmap>(12_288) {
    // Each entry weighs its byteCount in whole kilobytes, floored to 1 so that even a bitmap under
    // 1024 bytes takes space; for example byteCount 2,116,800 counts as 2067 of the 12,288 budget.
    override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
}

/**
 * Stateful section for one saved car: it shows a loading row, a retry state when loading fails, or
 * the main-image and gallery panels. Each button appears only where the server's permissions allow
 * it. showHeader only toggles the title block and its top padding.
 */
@Composable
fun DalneVikCarImagesSection(
    accessToken: String,
    carId: Long,
    showHeader: Boolean = true
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // All state is keyed on accessToken and carId, so switching either discards the old car's
    // images, messages, pending delete and revision rather than showing them for the new car.
    var images by remember(accessToken, carId) { mutableStateOf<VehicleImagesData?>(null) }
    var loading by remember(accessToken, carId) { mutableStateOf(true) }
    var busy by remember(accessToken, carId) { mutableStateOf(false) }
    var message by remember(accessToken, carId) { mutableStateOf<String?>(null) }
    var successMessage by remember(accessToken, carId) { mutableStateOf<String?>(null) }
    var deleteTarget by remember(accessToken, carId) { mutableStateOf<ImageDeleteTarget?>(null) }
    // Part of every VehicleNetworkImage cache key; incremented after each successful operation.
    var imageRevision by remember(accessToken, carId) { mutableIntStateOf(0) }

    // Runs on first composition and again whenever the token or car changes, and is cancelled when
    // the section leaves composition. An Error result lands in message with images left null,
    // which selects the retry branch below.
    LaunchedEffect(accessToken, carId) {
        loading = true
        message = null
        try {
            refreshImages(context, accessToken, carId, { images = it }, { message = it })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving composition ends the coroutine instead of being
            // shown as a load failure.
            throw e
        } catch (_: Exception) {
            message = "Unable to load vehicle photographs."
        } finally {
            loading = false
        }
    }

    // The picker returns null when the user backs out; a pick that arrives while another operation
    // is running is dropped, not queued.
    val mainLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        performOperation(
            scope, { busy }, { busy = it }, { message = it }, { successMessage = it },
            { images = it }, { imageRevision += 1 },
            context, accessToken, carId, "Main image saved successfully."
        ) { uploadMainImage(context, accessToken, carId, uri) }
    }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isEmpty() || busy) return@rememberLauncherForActivityResult
        // Remaining gallery slots: for example, max 10 with 7 shown gives 3, so picking 4 images
        // is rejected with "only 3 more" and nothing is uploaded. Negative remainders are clamped
        // to 0, so an over-full gallery rejects any pick.
        val available = (images?.maxGalleryImages ?: 0) - (images?.gallery?.size ?: 0)
        if (uris.size > available.coerceAtLeast(0)) {
            message = "You can add only ${available.coerceAtLeast(0)} more gallery images."
            return@rememberLauncherForActivityResult
        }
        performOperation(
            scope, { busy }, { busy = it }, { message = it }, { successMessage = it },
            { images = it }, { imageRevision += 1 },
            context, accessToken, carId, "Gallery images uploaded successfully."
        ) { uploadGalleryImages(context, accessToken, carId, uris) }
    }

    Column(Modifier.fillMaxWidth().padding(top = if (showHeader) 12.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (showHeader) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("VEHICLE MEDIA", color = PhotoRed, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text("Main Image & Gallery", color = PhotoBlack, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Manage your listing cover and showroom photos.", color = PhotoMuted, fontSize = 12.sp)
            }
        }

        // Loading takes precedence over everything else, including an error left from a previous
        // attempt.
        if (loading) {
            Row(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp), color = PhotoRed, strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Loading photographs...", color = PhotoMuted, fontSize = 12.sp)
            }
        } else if (images == null) {
            // refreshImages may report a null message, so a fallback text is used.
            PhotoNotice(message ?: "Unable to load vehicle photographs.", isError = true)
            // Retry repeats the initial load on the remembered scope, because the LaunchedEffect
            // keys have not changed and it would not rerun.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        loading = true
                        message = null
                        try {
                            refreshImages(context, accessToken, carId, { images = it }, { message = it })
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            message = "Unable to load vehicle photographs."
                        } finally {
                            loading = false
                        }
                    }
                },
                shape = RoundedCornerShape(10.dp),
            ) { Text("Retry", color = PhotoRed) }
        } else {
            // This branch is reached only when images is non-null; reading it once into a local
            // gives the panels one consistent snapshot.
            val data = images!!
            // Which permission governs the main button depends on whether a cover exists: canAdd
            // when it is missing, canChange to replace it.
            val mainCanChange = if (data.mainImageUrl == null) data.permissions.canAdd else data.permissions.canChange
            PhotoPanel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Main vehicle image", color = PhotoBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text("Cover photograph for the vehicle listing", color = PhotoMuted, fontSize = 11.sp)
                    }
                    PhotoBadge(if (data.mainImageUrl == null) "Missing" else "Uploaded", data.mainImageUrl != null)
                }
                // The 840 target means the cover is decoded at most about 1680 pixels per side
                // after sampling; gallery tiles use 420, about 840.
                VehicleNetworkImage(data.mainImageUrl, imageRevision, 840, Modifier.fillMaxWidth().height(200.dp))
                if (mainCanChange) {
                    Button(
                        onClick = { mainLauncher.launch("image/*") },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PhotoRed),
                    ) { Text(if (data.mainImageUrl == null) "+ ADD MAIN IMAGE" else "REPLACE MAIN IMAGE", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
                // Removing the cover needs an existing cover, canDelete, and an unpublished car;
                // published cars get the notice below instead.
                if (data.mainImageUrl != null && data.permissions.canDelete && !data.isPublished) {
                    OutlinedButton(onClick = { deleteTarget = ImageDeleteTarget("main") }, enabled = !busy, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(11.dp), border = BorderStroke(1.dp, PhotoRed)) {
                        Text("REMOVE MAIN IMAGE", color = PhotoRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                if (data.isPublished && data.mainImageUrl != null) {
                    Text("Published vehicles must retain a main image.", color = PhotoMuted, fontSize = 11.sp)
                }
            }

            PhotoPanel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Vehicle gallery", color = PhotoBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text("Interior, exterior and detail photographs", color = PhotoMuted, fontSize = 11.sp)
                    }
                    Surface(shape = RoundedCornerShape(9.dp), color = PhotoBackground) {
                        Text("${data.gallery.size} / ${data.maxGalleryImages}", color = PhotoBlack, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp))
                    }
                }
                // The add button disappears once the gallery is full, so the count check in
                // galleryLauncher only has to catch multi-image picks that exceed the remaining
                // slots.
                if (data.permissions.canAdd && data.gallery.size < data.maxGalleryImages) {
                    OutlinedButton(onClick = { galleryLauncher.launch("image/*") }, enabled = !busy, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(11.dp), border = BorderStroke(1.dp, PhotoRed)) {
                        Text("+ ADD GALLERY PHOTOS", color = PhotoRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                if (data.gallery.isEmpty()) {
                    Box(Modifier.fillMaxWidth().height(116.dp).clip(RoundedCornerShape(12.dp)).background(PhotoBackground), contentAlignment = Alignment.Center) {
                        Text("No gallery photographs uploaded", color = PhotoMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                } else {
                    // Tiles are laid out two per row; chunked(2) leaves a final row of one when
                    // the count is odd.
                    data.gallery.chunked(2).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { photo ->
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    VehicleNetworkImage(photo.url, imageRevision, 420, Modifier.fillMaxWidth().height(124.dp))
                                    if (data.permissions.canDelete) {
                                        // Gallery targets carry the photo id, while the main-image
                                        // target is identified by its kind alone.
                                        TextButton(onClick = { deleteTarget = ImageDeleteTarget("gallery", photo.id) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                                            Text("Remove", color = PhotoRed, fontSize = 11.sp)
                                        }
                                    }
                                }
                            }
                            // Keeps a lone photo in the last row at half width.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                Text("JPG, PNG or WEBP · 8 MB per image · Maximum ${data.maxGalleryImages} gallery photos", color = PhotoMuted, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }

        // Shown for as long as performOperation's coroutine runs, including its reload after an
        // API error.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = PhotoRed, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Processing photographs...", color = PhotoMuted, fontSize = 12.sp)
            }
        }
        // Errors appear here only when images exist, because without images the retry branch above
        // already displays the message.
        if (!message.isNullOrBlank() && images != null) PhotoNotice(message.orEmpty(), isError = true)
        if (!successMessage.isNullOrBlank()) PhotoNotice(successMessage.orEmpty(), isError = false)
    }

    // target is captured before deleteTarget is cleared, so the delete still knows which photo to
    // remove after the dialog closes. While busy, neither an outside tap nor Cancel closes the
    // dialog.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!busy) deleteTarget = null },
            containerColor = Color.White,
            shape = RoundedCornerShape(18.dp),
            title = { Text("Remove photograph?", fontWeight = FontWeight.Bold) },
            text = { Text("This photograph will be removed from the vehicle listing.", color = PhotoMuted) },
            confirmButton = {
                Button(
                    onClick = {
                        deleteTarget = null
                        performOperation(
                            scope, { busy }, { busy = it }, { message = it }, { successMessage = it },
                            { images = it }, { imageRevision += 1 },
                            context, accessToken, carId, "Photograph removed successfully."
                        ) { deleteImage(target, context, accessToken, carId) }
                    },
                    enabled = !busy,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PhotoRed),
                ) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }, enabled = !busy) { Text("Cancel", color = PhotoMuted) } },
        )
    }
}

/**
 * Bridges CarImagesApi.load to callbacks: Success hands over the data, and Error passes its
 * message to onError, which accepts null and so may clear an earlier message. Exceptions from load
 * propagate; each caller in this file wraps the call in try/catch.
 */
internal suspend fun refreshImages(
    context: Context,
    accessToken: String,
    carId: Long,
    onSuccess: (VehicleImagesData) -> Unit,
    onError: (String?) -> Unit,
) {
    // Each caller in this file catches exceptions from this call itself.
    when (val result = CarImagesApi.load(context, accessToken, carId)) {
        is VehicleImagesResult.Success -> onSuccess(result.data)
        is VehicleImagesResult.Error -> onError(result.message)
    }
}

/**
 * Shared driver for uploads and deletes. State arrives as getter and setter lambdas so this plain
 * function can read and write the composable's delegated state. The busy check and flag changes
 * run synchronously before launching, so a second tap in the same frame already sees busy as true.
 */
private fun performOperation(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    setSuccessMessage: (String?) -> Unit,
    setImages: (VehicleImagesData) -> Unit,
    bumpRevision: () -> Unit,
    context: Context,
    accessToken: String,
    carId: Long,
    successText: String,
    action: suspend () -> VehicleImagesResult,
) {
    // A second guard after the callers' own busy checks; the confirm-delete path relies on this
    // one and the disabled button.
    if (isBusy()) return
    setBusy(true)
    // Both messages are cleared first so a stale success or error does not stay beside the new
    // operation's progress.
    setMessage(null)
    setSuccessMessage(null)
    scope.launch {
        try {
            // action is the suspend call handed in by the caller, such as an upload or delete,
            // returning the fresh VehicleImagesResult.
            when (val result = action()) {
                is VehicleImagesResult.Success -> {
                    // The data in the action's result replaces the displayed state directly,
                    // without a separate reload.
                    setImages(result.data)
                    // Changes the image cache keys so updated photographs are fetched again.
                    bumpRevision()
                    setSuccessMessage(successText)
                }
                is VehicleImagesResult.Error -> {
                    // On an API error the message is shown and the data reloaded, so the screen
                    // shows what the server holds afterwards. A successful reload leaves this
                    // message in place; a failing one replaces it.
                    setMessage(result.message)
                    refreshImages(context, accessToken, carId, setImages, setMessage)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Exceptions from the action or the reload end here, replacing any API message with a
            // generic one; images keep their previous value.
            setMessage("Image operation failed. Please try again.")
        } finally {
            // Runs on success, error, exception and cancellation, so the buttons never stay
            // disabled after the coroutine ends.
            setBusy(false)
        }
    }
}

/**
 * White bordered card whose inner Column receives the caller's content with 13dp spacing.
 */
@Composable
private fun PhotoPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, PhotoBorder)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(13.dp), content = content)
    }
}

/**
 * positive picks the green pair of colours, otherwise the red pair.
 */
@Composable
private fun PhotoBadge(label: String, positive: Boolean) {
    Surface(shape = RoundedCornerShape(8.dp), color = if (positive) PhotoSoftGreen else PhotoSoftRed) {
        Text(label, color = if (positive) PhotoGreen else PhotoRed, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp))
    }
}

/**
 * isError chooses red or green; the error text uses a darker red than PhotoRed.
 */
@Composable
private fun PhotoNotice(text: String, isError: Boolean) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = if (isError) PhotoSoftRed else PhotoSoftGreen) {
        Text(text, color = if (isError) Color(0xFFAB1B20) else PhotoGreen, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(12.dp))
    }
}

/**
 * Downloads a URL into memory on the IO dispatcher and decodes it in two passes. It returns null
 * for a non-http scheme, a non-200 response, a body over the cap, undecodable data or any
 * exception; only cancellation escapes.
 */
internal suspend fun fetchPhotoBitmap(url: String, targetSize: Int): Bitmap? {
    return withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val parsed = URL(url)
            // Schemes other than http and https, such as file, yield null before any connection is
            // opened.
            if (parsed.protocol !in setOf("https", "http")) return@withContext null
            connection = (parsed.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 12_000
                // With redirects off, a 3xx answer is not HTTP_OK and so returns null rather than
                // being followed.
                instanceFollowRedirects = false
                useCaches = true
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read == -1) break
                    // The cap is 10,485,760 bytes and is checked before each write, so the body is
                    // abandoned at the first chunk that would cross it, never buffered past it.
                    if (buffer.size() + read > 10 * 1024 * 1024) return@withContext null
                    buffer.write(chunk, 0, read)
                }
            }
            val data = buffer.toByteArray()
            // The bounds pass reads only the dimensions and allocates no pixels; a size of 0 or
            // less means BitmapFactory could not read the bytes as an image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
            // Power-of-two downsampling until both sides fit within twice the target size.
            var sample = 1
            while (bounds.outWidth / sample > targetSize * 2 || bounds.outHeight / sample > targetSize * 2) sample *= 2
            // With targetSize 420 (limit 840) and a 4000x3000 image, the widths 4000, 2000 and
            // 1000 all exceed 840, while sample 8 gives 500x375, so the decode uses inSampleSize
            // 8.
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            // This decode's result is the block's value; it can still be null if decoding fails.
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every exit, including the early returns inside the block.
            connection?.disconnect()
        }
    }
}

/**
 * Cached remote image for the section; it shows the text placeholder when the URL is null or
 * blank, while loading, and after a failed fetch.
 */
@Composable
private fun VehicleNetworkImage(url: String?, revision: Int, targetSize: Int, modifier: Modifier = Modifier) {
    // The key combines URL, revision and target size, so the same URL at 420 and 840 is cached
    // twice, and a new revision misses all earlier entries.
    val cacheKey = "${url.orEmpty()}|$revision|$targetSize"
    // The initial cache lookup lets an already cached photo appear on the first frame with no
    // placeholder flash.
    val bitmap by produceState<Bitmap?>(initialValue = photoBitmapCache.get(cacheKey), key1 = cacheKey) {
        // produceState keeps its previous value when the key changes, so the cache is read again
        // here to replace, or clear, the old key's bitmap before fetching.
        value = photoBitmapCache.get(cacheKey)
        if (value != null) return@produceState
        // Only successful fetches are stored; a failed one is retried the next time this key
        // enters composition.
        value = if (url.isNullOrBlank()) null else fetchPhotoBitmap(url, targetSize)?.also { photoBitmapCache.put(cacheKey, it) }
    }

    // Crop fills the clipped box and trims whichever sides overflow.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(PhotoBackground), contentAlignment = Alignment.Center) {
        bitmap?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = "Vehicle photograph", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } ?: Text("DEMO MOTORS", color = PhotoMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A vehicle photograph from a URL, downloaded and cached like the section's own images. A car glyph
 * stands in while there is no bitmap (no URL, still loading, or the download failed).
 */
@Composable
internal fun VehicleRemoteImage(url: String?, contentDescription: String?, modifier: Modifier = Modifier, targetSize: Int = 420) {
    // Revision is fixed at 0, so these entries are shared with the section's images until its
    // first successful operation bumps the revision there.
    val cacheKey = "${url.orEmpty()}|0|$targetSize"
    val bitmap by produceState<Bitmap?>(initialValue = photoBitmapCache.get(cacheKey), key1 = cacheKey) {
        value = photoBitmapCache.get(cacheKey)
        if (value != null) return@produceState
        value = if (url.isNullOrBlank()) null else fetchPhotoBitmap(url, targetSize)?.also { photoBitmapCache.put(cacheKey, it) }
    }

    // Unlike VehicleNetworkImage this box is not clipped; callers shape it through modifier.
    Box(modifier.background(PhotoBackground), contentAlignment = Alignment.Center) {
        bitmap?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = contentDescription, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } ?: InventorySymbol("car", PhotoMuted, Modifier.size(32.dp))
    }
}

/**
 * Photograph picking for a car that is not saved yet: the chosen main image and gallery images are
 * only held on the device and shown from their local URIs. Every control is off while enabled is
 * false.
 */
@Composable
internal fun InitialVehicleImagesPicker(
    mainImageUri: Uri?,
    galleryImageUris: List<Uri>,
    imagePickError: String?,
    enabled: Boolean,
    onPickMain: () -> Unit,
    onClearMain: () -> Unit,
    onAddGallery: () -> Unit,
    onRemoveGallery: (Uri) -> Unit,
) {
    // Holds no state of its own: selections and errors come in as parameters and every change goes
    // out through the callbacks, so the caller owns the URIs.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        PhotoPanel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Main vehicle image", color = PhotoBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("Cover photograph for the vehicle listing", color = PhotoMuted, fontSize = 11.sp)
                }
                PhotoBadge(if (mainImageUri == null) "Missing" else "Selected", mainImageUri != null)
            }
            LocalPhotoImage(mainImageUri, 840, Modifier.fillMaxWidth().height(200.dp))
            // The main button is always shown, since there are no server permissions here; enabled
            // alone controls it.
            Button(
                onClick = onPickMain,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PhotoRed),
            ) { Text(if (mainImageUri == null) "+ ADD MAIN IMAGE" else "REPLACE MAIN IMAGE", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            if (mainImageUri != null) {
                OutlinedButton(onClick = onClearMain, enabled = enabled, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(11.dp), border = BorderStroke(1.dp, PhotoRed)) {
                    Text("REMOVE MAIN IMAGE", color = PhotoRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        PhotoPanel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Vehicle gallery", color = PhotoBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("Interior, exterior and detail photographs", color = PhotoMuted, fontSize = 11.sp)
                }
                Surface(shape = RoundedCornerShape(9.dp), color = PhotoBackground) {
                    // Shows the count alone, with no maximum beside it.
                    Text("${galleryImageUris.size}", color = PhotoBlack, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp))
                }
            }
            OutlinedButton(onClick = onAddGallery, enabled = enabled, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(11.dp), border = BorderStroke(1.dp, PhotoRed)) {
                Text("+ ADD GALLERY PHOTOS", color = PhotoRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            if (galleryImageUris.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(116.dp).clip(RoundedCornerShape(12.dp)).background(PhotoBackground), contentAlignment = Alignment.Center) {
                    Text("No gallery photographs selected", color = PhotoMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            } else {
                galleryImageUris.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { uri ->
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                LocalPhotoImage(uri, 420, Modifier.fillMaxWidth().height(124.dp))
                                TextButton(onClick = { onRemoveGallery(uri) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                                    Text("Remove", color = PhotoRed, fontSize = 11.sp)
                                }
                            }
                        }
                        // Same half-width padding for an odd last thumbnail as in the saved-car
                        // gallery.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // imagePickError is supplied by the caller and shown under both panels.
        if (!imagePickError.isNullOrBlank()) PhotoNotice(imagePickError, isError = true)
    }
}

// A picked photograph shown from its local URI; the placeholder stays when there is none.
@Composable
private fun LocalPhotoImage(uri: Uri?, targetSize: Int, modifier: Modifier) {
    // Context is read during composition because the produceState producer cannot read composition
    // locals.
    val context = LocalContext.current
    // Keyed on uri only and starting at null, so the placeholder shows first; after a uri change
    // the previous bitmap stays until the new decode finishes.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = uri) {
        value = if (uri == null) null else readLocalPhotoBitmap(context, uri, targetSize)
    }
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(PhotoBackground), contentAlignment = Alignment.Center) {
        bitmap?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = "Selected vehicle photograph", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } ?: Text("No image selected", color = PhotoMuted, fontSize = 12.sp)
    }
}

/**
 * Decodes a picked image on the IO dispatcher, downsampled like fetchPhotoBitmap. Returns null when
 * the URI cannot be read or holds no image; cancellation is rethrown.
 */
private suspend fun readLocalPhotoBitmap(context: Context, uri: Uri, targetSize: Int): Bitmap? {
    return withContext(Dispatchers.IO) {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The stream is opened twice because the bounds pass consumes the first one; a null
            // stream leaves the bounds at 0, so the check below returns null.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
            var sample = 1
            // Same power-of-two rule as fetchPhotoBitmap: with target 840, a 1600x1200 photo keeps
            // sample 1 because both sides fit within 1680.
            while (bounds.outWidth / sample > targetSize * 2 || bounds.outHeight / sample > targetSize * 2) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            // This decode's result, possibly null, is the block's value.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
}
