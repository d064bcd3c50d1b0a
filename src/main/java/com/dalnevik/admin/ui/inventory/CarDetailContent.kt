/*
 * Shows one inventory car. A keyed effect loads the car and its permissions through CarDetailApi
 * and then loads its images, and every piece of screen state is remembered per carId, so opening
 * another car starts fresh. Refresh and Try again bump refreshKey, which restarts that effect. The
 * loaded JSONObject drives the header, gallery, facts and features, while the permissions object
 * decides which of the edit, unpublish and delete controls appear. Unpublish and delete each go
 * through a confirmation dialog whose confirm launches a coroutine in the screen's scope. A
 * full-screen dialog pages through the same photo list the gallery uses and shares selectedIndex
 * with it.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalnevik.admin.core.network.CarDetailApi
import com.dalnevik.admin.core.network.CarDetailResult
import com.dalnevik.admin.core.network.VehicleImagesData
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Labels, titles and small text pieces used below are taken from DetailLabels, either passed as
 * button or dialog content lambdas or called directly.
 */
private typealias DetailLabels = ComposableSingletonsCarDetailScreen

/**
 * One car of the inventory: CarDetailApi's car with its photo gallery, facts and features, the
 * photographs section, and EDIT VEHICLE, UNPUBLISH and DELETE VEHICLE as its permissions allow.
 */
@Composable
fun CarDetailContent(
    accessToken: String,
    carId: Long,
    onBackClick: () -> Unit,
    onEditClick: (Long) -> Unit,
) {
    // Context and scope are captured here so the effect and the dialog callbacks can hand them to
    // the network calls; coroutines launched in scope are cancelled when the screen leaves
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Incrementing refreshKey is the only way to reload: it is a key of the LaunchedEffect below,
    // so each change cancels any running load and starts a new one. Every state here is remembered
    // with carId as key, so opening another car discards all of it.
    val refreshKey = remember(carId) { mutableIntStateOf(0) }
    val loading = remember(carId) { mutableStateOf(true) }
    val loadError = remember(carId) { mutableStateOf<String?>(null) }
    val car = remember(carId) { mutableStateOf<JSONObject?>(null) }
    // Starts as an empty object, so optBoolean on it reads false and no action buttons show until
    // a load succeeds.
    val permissions = remember(carId) { mutableStateOf(JSONObject()) }
    val images = remember(carId) { mutableStateOf<VehicleImagesData?>(null) }
    val imagesLoading = remember(carId) { mutableStateOf(false) }
    val imagesMessage = remember(carId) { mutableStateOf<String?>(null) }
    // Index into the list built by galleryItems, shared by the inline gallery, its thumbnails and
    // the enlarged dialog; readers coerce it into range because the list can shrink after a
    // reload.
    val selectedIndex = remember(carId) { mutableIntStateOf(0) }
    val enlarged = remember(carId) { mutableStateOf(false) }
    val actionMessage = remember(carId) { mutableStateOf<String?>(null) }
    val actionError = remember(carId) { mutableStateOf<String?>(null) }
    // unpublishing and deleting are set true before their coroutines start, so the buttons disable
    // at once and a second tap cannot launch a second request.
    val unpublishing = remember(carId) { mutableStateOf(false) }
    val showUnpublishConfirmation = remember(carId) { mutableStateOf(false) }
    val showDeleteConfirmation = remember(carId) { mutableStateOf(false) }
    val deleteStockIdInput = remember(carId) { mutableStateOf("") }
    val deleteError = remember(carId) { mutableStateOf<String?>(null) }
    val deleting = remember(carId) { mutableStateOf(false) }

    // A failed load only sets loadError and leaves car as it was, so after a refresh the last
    // loaded car stays on screen with the error shown above it in red.
    LaunchedEffect(accessToken, carId, refreshKey.intValue) {
        loading.value = true
        loadError.value = null
        when (val result = CarDetailApi.load(context, accessToken, carId)) {
            is CarDetailResult.Success -> {
                car.value = result.car
                permissions.value = result.permissions
            }
            is CarDetailResult.Error -> loadError.value = result.message
        }
        loading.value = false
        // Images are fetched after the car load finishes, whether or not it succeeded; their
        // progress and any message go into imagesLoading and imagesMessage rather than loading.
        loadCarImagesWithStatus(imagesLoading, imagesMessage, context, accessToken, carId, images)
    }

    val vehicle = car.value
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA)).verticalScroll(rememberScrollState())) {
        Surface(color = InventoryBlack, shape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp)) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = onBackClick, colors = detailHeaderColors(), content = DetailLabels.backButtonLabel)
                    Spacer(Modifier.weight(1f))
                    Button(onClick = { refreshKey.intValue += 1 }, colors = detailHeaderColors(), content = DetailLabels.refreshText)
                }
                // Before a car is loaded, or when its name is blank, the header shows Vehicle
                // details; the Stock ID line appears only once a car is present.
                Text(vehicle?.optString("name").orEmpty().ifBlank { "Vehicle details" }, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                vehicle?.let { Text("Stock ID ${it.optString("stock_id")}", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp) }
            }
        }

        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val error = loadError.value
            // The spinner replaces the content only on the first load; during a refresh vehicle is
            // still set, so the old details stay visible instead of flashing a spinner.
            if (loading.value && vehicle == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = DetailRed)
                }
            } else if (error != null && vehicle == null) {
                Text(error, color = InventoryBlack, fontSize = 13.sp)
                OutlinedButton(onClick = { refreshKey.intValue += 1 }, content = DetailLabels.tryAgainText)
            } else if (vehicle != null) {
                if (error != null) Text(error, color = DetailRed, fontSize = 12.sp)
                DetailGallery(images.value, selectedIndex, onEnlarge = { enlarged.value = true })
                imagesMessage.value?.let { Text(it, color = DetailMuted, fontSize = 12.sp) }
                DetailFacts(vehicle)
                DetailFeatures(vehicle)

                actionMessage.value?.let { Text(it, color = DetailGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                actionError.value?.let { Text(it, color = DetailRed, fontSize = 12.sp) }
                // Missing permission keys read as false, so a permission has to be sent as true
                // for its button to appear.
                val canEdit = permissions.value.optBoolean("can_edit")
                if (canEdit) {
                    Button(
                        onClick = { onEditClick(carId) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = DetailRed),
                        content = DetailLabels.editVehicleText,
                    )
                }
                // Unpublish requires both edit rights and a car that is currently published.
                if (canEdit && vehicle.optBoolean("is_published")) {
                    OutlinedButton(
                        onClick = { showUnpublishConfirmation.value = true },
                        enabled = !unpublishing.value,
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, DetailRed),
                        content = DetailLabels.unpublishText,
                    )
                }
                // Delete depends only on can_delete, independent of can_edit; opening the dialog
                // clears the typed Stock ID and any earlier error so each attempt starts empty.
                if (permissions.value.optBoolean("can_delete")) {
                    OutlinedButton(
                        onClick = {
                            deleteStockIdInput.value = ""
                            deleteError.value = null
                            showDeleteConfirmation.value = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = DetailRed),
                        border = BorderStroke(1.dp, DetailRed),
                        content = DetailLabels.deleteVehicleText,
                    )
                }
                // The photographs section takes only the token and carId and is drawn after the
                // action buttons.
                DalneVikCarImagesSection(accessToken, carId)
            }
        }
    }

    if (showUnpublishConfirmation.value) {
        // Confirming closes the dialog and clears the earlier action message and error before
        // launching, so only the new outcome is shown; unpublishCar is handed refreshKey together
        // with the message, error and flag states.
        AlertDialog(
            onDismissRequest = { showUnpublishConfirmation.value = false },
            containerColor = Color.White,
            title = DetailLabels.unpublishDialogTitle,
            text = DetailLabels.unpublishDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showUnpublishConfirmation.value = false
                        actionMessage.value = null
                        actionError.value = null
                        unpublishing.value = true
                        scope.launch { unpublishCar(context, accessToken, carId, actionMessage, refreshKey, actionError, unpublishing) }
                    },
                    content = DetailLabels.unpublishText,
                )
            },
            dismissButton = { TextButton(onClick = { showUnpublishConfirmation.value = false }, content = DetailLabels.unpublishCancelText) },
        )
    }

    // The dialog needs the loaded car for its name and Stock ID, so it cannot show before a load
    // succeeds. While deleting, outside taps, Cancel and the text field are all disabled, so the
    // dialog cannot be dismissed or edited mid-request.
    if (showDeleteConfirmation.value && vehicle != null) {
        AlertDialog(
            onDismissRequest = { if (!deleting.value) showDeleteConfirmation.value = false },
            containerColor = Color.White,
            title = DetailLabels.deleteDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "${vehicle.optString("name")} and its photographs will be deleted. This cannot be undone. " +
                            "Type the Stock ID ${vehicle.optString("stock_id")} to confirm.",
                    )
                    OutlinedTextField(
                        value = deleteStockIdInput.value,
                        onValueChange = { deleteStockIdInput.value = it },
                        label = DetailLabels.stockIdLabel,
                        singleLine = true,
                        enabled = !deleting.value,
                    )
                    deleteError.value?.let { Text(it, color = DetailRed, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        deleteError.value = null
                        deleting.value = true
                        scope.launch {
                            // The typed Stock ID is read at click time and passed to deleteCar
                            // with onBackClick and the dialog's states.
                            deleteCar(context, accessToken, carId, deleteStockIdInput.value, onBackClick, showDeleteConfirmation,
                                deleteStockIdInput, deleteError, deleting)
                        }
                    },
                    enabled = !deleting.value,
                    colors = ButtonDefaults.buttonColors(containerColor = DetailRed),
                    content = DetailLabels.deleteVehicleText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmation.value = false }, enabled = !deleting.value, content = DetailLabels.deleteCancelText)
            },
        )
    }

    // The enlarged view rebuilds the same list as DetailGallery, so an index means the same photo
    // in both.
    val photos = galleryItems(images.value)
    if (enlarged.value && photos.isNotEmpty()) {
        // Coercing handles a selectedIndex left over from a longer list: with 3 photos and
        // selectedIndex 5, index becomes 2, the counter reads 3 / 3 and Next is disabled. coerceIn
        // needs lastIndex of 0 or more, which the isNotEmpty check above ensures.
        val index = selectedIndex.intValue.coerceIn(0, photos.lastIndex)
        Dialog(onDismissRequest = { enlarged.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${index + 1} / ${photos.size}", Modifier.weight(1f), color = Color.White, fontSize = 12.sp)
                    TextButton(onClick = { enlarged.value = false }, content = DetailLabels.closeText)
                }
                VehicleRemoteImage(photos[index].url, photos[index].altText, Modifier.fillMaxWidth().weight(1f), 1280)
                Row {
                    // Previous and Next write the neighbouring index back to selectedIndex, so
                    // closing the dialog leaves the inline gallery on the last photo viewed; the
                    // enabled checks keep the index within the list.
                    TextButton(onClick = { selectedIndex.intValue = index - 1 }, enabled = index > 0, content = DetailLabels.previousText)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { selectedIndex.intValue = index + 1 }, enabled = index < photos.lastIndex, content = DetailLabels.nextText)
                }
            }
        }
    }
}

// The main image first, then the gallery photographs.
private fun galleryItems(images: VehicleImagesData?): List<VehicleGalleryItem> {
    // No images payload yet means no photos at all, even while images are loading.
    if (images == null) return emptyList()
    // The main image gets id 0 and a fixed alt text; with a main image and two gallery photos the
    // list has three items, the main one at index 0.
    val main = images.mainImageUrl?.let { VehicleGalleryItem(0L, it, "Main vehicle image") }
    return listOfNotNull(main) + images.gallery
}

/**
 * Shows the selected photo large with a tap-to-enlarge badge and a thumbnail row below it; with no
 * photos it shows a fixed-height placeholder and returns before any row is built.
 */
@Composable
private fun DetailGallery(
    images: VehicleImagesData?,
    selectedIndex: MutableIntState,
    onEnlarge: () -> Unit,
) {
    val photos = galleryItems(images)
    if (photos.isEmpty()) {
        Box(
            Modifier.fillMaxWidth().height(200.dp).background(Color.White, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { DetailLabels.noPhotosMessage() }
        return
    }
    // Coerced for the same reason as in the dialog; tapping writes the coerced value back so the
    // enlarged view opens on the photo shown here.
    val index = selectedIndex.intValue.coerceIn(0, photos.lastIndex)
    Box(Modifier.fillMaxWidth().height(220.dp).clickable { selectedIndex.intValue = index; onEnlarge() }) {
        VehicleRemoteImage(photos[index].url, photos[index].altText, Modifier.fillMaxSize(), 840)
        Surface(Modifier.align(Alignment.BottomEnd).padding(10.dp), shape = RoundedCornerShape(8.dp), color = Color.Black.copy(alpha = 0.55f)) {
            DetailLabels.tapToEnlargeText()
        }
    }
    // Thumbnails get the photo list and the shared selectedIndex, and the row's keys are built by
    // VehicleGalleryItemKey from each photo's id.
    val content = VehicleGalleryItemContent(photos, selectedIndex)
    LazyRow(contentPadding = PaddingValues(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            photos.size,
            key = VehicleGalleryItemKey(photos) { _, photo -> photo.id },
            contentType = VehicleGalleryContentType(photos),
        ) { position -> with(content) { invoke(position) } }
    }
}

// The car's facts as label and value rows; absent values are left out.
@Composable
private fun DetailFacts(car: JSONObject) {
    // optString returns an empty string for a missing key and the text null for a JSON null, so
    // the filter at the end drops both and only filled facts become rows. Status falls back to the
    // raw status when status_label is blank, and Listing capitalises its first letter, so draft
    // shows as Draft.
    val facts = listOf(
        "Status" to car.optString("status_label").ifBlank { car.optString("status") },
        "Listing" to car.optString("publish_status").replaceFirstChar { it.uppercase() },
        "Brand" to car.optString("brand"),
        "Model" to car.optString("model"),
        "Variant" to car.optString("variant"),
        "Year" to car.optString("manufacturing_year"),
        "Kilometres" to car.optString("kilometres").let { if (it.isBlank() || it == "null") "" else "$it km" },
        "Fuel" to car.optString("fuel"),
        "Transmission" to car.optString("transmission"),
        "Colour" to car.optString("colour"),
        "Asking price" to money(car.optString("asking_price")),
        "Sold price" to money(car.optString("sold_price")),
        "Sold on" to car.optString("sold_at"),
        "Purchase cost" to money(car.optString("purchase_cost")),
        "Additional cost" to money(car.optString("additional_cost")),
        "Net profit" to money(car.optString("net_profit")),
    ).filter { it.second.isNotBlank() && it.second != "null" }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, DetailBorder)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            facts.forEach { (label, value) ->
                Row {
                    Text(label, Modifier.weight(1f), color = DetailMuted, fontSize = 12.sp)
                    Text(value, color = InventoryBlack, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The description follows the fact rows without a label, and only when it is not
            // blank.
            car.optString("description").takeIf { it.isNotBlank() }?.let {
                Text(it, color = InventoryBlack, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
}

/**
 * Prefixes the rupee sign to the value exactly as received, with no grouping or rounding: 1250000
 * becomes ₹ 1250000; blank or null becomes empty, so DetailFacts drops the row.
 */
private fun money(value: String): String = if (value.isBlank() || value == "null") "" else "₹ $value"

// Standard features with a check mark, then the custom ones.
@Composable
private fun DetailFeatures(car: JSONObject) {
    val standard = car.optJSONArray("standard_features")
    val custom = car.optJSONArray("custom_features")
    val names = buildList {
        // The non-null assertions hold because each loop runs zero times when its array is
        // missing; entries that are not objects are skipped. A standard feature uses its label, or
        // its value when the label is blank, and a custom one uses its name.
        for (i in 0 until (standard?.length() ?: 0)) standard!!.optJSONObject(i)?.let { add(it.optString("label").ifBlank { it.optString("value") }) }
        for (i in 0 until (custom?.length() ?: 0)) custom!!.optJSONObject(i)?.let { add(it.optString("name")) }
    }.filter { it.isNotBlank() }
    // Blank names were filtered out, so a car with no usable features draws no card at all.
    if (names.isEmpty()) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, DetailBorder)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Features", color = InventoryBlack, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            names.forEach { name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) { DetailLabels.featureCheckMark() }
                    Spacer(Modifier.size(8.dp))
                    Text(name, color = InventoryBlack, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Composable because ButtonDefaults.buttonColors is; both header buttons share this translucent
 * white container with white content.
 */
@Composable
private fun detailHeaderColors() = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.14f), contentColor = Color.White)
