/*
 * Runs the add and edit car form. CarFormApi.load fills the form definition and a map of field
 * values, the sections are drawn one per LazyColumn item, and Save Draft or Publish send those
 * values through CarFormApi.save. A new car has no id for features or photographs, so these are
 * held as drafts: the car is first saved as a Draft, the drafts are sent to the new id, and only
 * then is it saved again to publish. Missing publish fields and server field errors fill
 * validationErrors and call showField, which opens the section and scrolls the field into view.
 * The saving flag blocks a second save and locks the form while one runs.
 */
package com.dalnevik.admin.ui.inventory

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.CarFeaturesApi
import com.dalnevik.admin.core.network.CarFormApi
import com.dalnevik.admin.core.network.VehicleFeaturesResult
import com.dalnevik.admin.core.network.VehicleFormDefinition
import com.dalnevik.admin.core.network.VehicleFormLoadResult
import com.dalnevik.admin.core.network.VehicleImagesResult
import com.dalnevik.admin.core.network.VehicleSaveResult
import kotlinx.coroutines.launch

/** The numbered sections of the car form; 05 (features) and 08 (photographs) have their own content. */
private val carFormSections = listOf(
    VehicleFormSection("01", "Vehicle Details", listOf("brand", "model", "variant", "manufacturing_year")),
    VehicleFormSection("02", "Specifications", listOf("kilometres", "fuel", "transmission", "colour")),
    VehicleFormSection("03", "Pricing", listOf("asking_price", "purchase_cost")),
    VehicleFormSection("04", "Stock & Sale", listOf("status", "sold_price", "sold_at")),
    VehicleFormSection("05", "Features & Comfort", emptyList()),
    VehicleFormSection("06", "Description", listOf("description")),
    VehicleFormSection("07", "Listing", listOf("is_featured")),
    VehicleFormSection("08", "Photographs", emptyList()),
)

/** Free gallery slots of a car that has none yet (the images payload's default max_gallery_images). */
private const val DRAFT_GALLERY_LIMIT = 20

/**
 * The add / edit car form: carId null adds a car, otherwise edits it. Saves as Draft or publishes
 * through CarFormApi.save; a new car's draft features and photographs are sent once it exists.
 * onClose returns to where the form was opened from.
 */
@Composable
fun DalneVikCarFormScreen(
    accessToken: String,
    carId: Long?,
    onClose: () -> Unit,
) {
    // Coroutines for loading, saving and scrolling are launched in this scope, so they are
    // cancelled if the form leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A new car keeps the id of its first save, so a retry after a failed step updates it instead
    // of adding it again.
    var savedCarId by remember(carId) { mutableStateOf(carId) }
    // Null until a load succeeds; save does nothing while it is null, and the body shows the retry
    // view instead of sections.
    var form by remember(carId) { mutableStateOf<VehicleFormDefinition?>(null) }
    var loading by remember(carId) { mutableStateOf(true) }
    var loadError by remember(carId) { mutableStateOf<String?>(null) }
    var formMessage by remember(carId) { mutableStateOf<String?>(null) }
    // Field name to current text, replaced wholesale from the server's field values on each
    // successful load and sent with the field list on every save.
    val values = remember(carId) { mutableStateMapOf<String, String>() }
    // Field name to error text, filled by the publish check in save and by showSaveError; it is
    // passed to the section content along with firstInvalidField.
    val validationErrors = remember(carId) { mutableStateMapOf<String, String>() }
    val firstInvalidField = remember(carId) { mutableStateOf<String?>(null) }
    // Section numbers currently open; only 01 starts open, and showField opens more but never
    // closes any.
    val expandedSections = remember(carId) { mutableStateListOf("01") }
    // Not keyed by carId; it is passed to the section content, and showField calls bringIntoView
    // on it after scrolling.
    val invalidFieldRequester = remember { BringIntoViewRequester() }
    // Features and photographs chosen before a new car exists; sendDrafts uploads them once the
    // first save returns an id.
    val draftStandardFeatures = remember(carId) { mutableStateListOf<String>() }
    val draftCustomFeatures = remember(carId) { mutableStateListOf<String>() }
    val draftNewFeature = remember(carId) { mutableStateOf("") }
    val draftFeatureInputError = remember(carId) { mutableStateOf<String?>(null) }
    val draftGalleryImages = remember(carId) { mutableStateListOf<Uri>() }
    val draftMainImage = remember(carId) { mutableStateOf<Uri?>(null) }
    val imagePickError = remember(carId) { mutableStateOf<String?>(null) }
    // True from the moment a save starts until its coroutine ends; it disables both buttons and
    // Back, turns fields read-only and makes save return early.
    val saving = remember(carId) { mutableStateOf(false) }
    // Drives the LazyColumn so showField can scroll to a section by its item index.
    val listState = rememberLazyListState()

    // A cancelled pick returns null and leaves any earlier main image and error as they were.
    val draftMainPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            draftMainImage.value = uri
            imagePickError.value = null
        }
    }
    val draftGalleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // A pick larger than the free slots is rejected whole rather than trimmed: with 18 images
        // held, 2 slots remain, so a pick of 3 adds none and shows the message, while a pick of 2
        // is added.
        val available = DRAFT_GALLERY_LIMIT - draftGalleryImages.size
        if (uris.size > available) {
            imagePickError.value = "You can add only $available more gallery images."
        } else {
            // Uris already held are skipped, so picking a photo that is already in the list does
            // not add it again.
            draftGalleryImages.addAll(uris.filter { it !in draftGalleryImages })
            imagePickError.value = null
        }
    }

    // Reloads the definition for carId; on success the map is cleared first so values from an
    // earlier load do not linger, and on error the earlier form, if any, stays.
    suspend fun loadForm() {
        loading = true
        loadError = null
        when (val result = CarFormApi.load(context, accessToken, carId)) {
            is VehicleFormLoadResult.Success -> {
                form = result.form
                values.clear()
                result.form.fields.forEach { values[it.name] = it.value }
            }
            is VehicleFormLoadResult.Error -> loadError = result.message
        }
        loading = false
    }

    // Loads once per carId; the Try again button calls loadForm directly instead of re-keying this
    // effect.
    LaunchedEffect(carId) { loadForm() }

    // Opens the field's section, scrolls it into the list and brings the field itself into view.
    suspend fun showField(name: String) {
        firstInvalidField.value = name
        // A section's position in carFormSections is also its LazyColumn item index, since the
        // list below adds one item per section in the same order; a field in no section stops here
        // after being marked.
        val index = carFormSections.indexOfFirst { name in it.fieldNames }
        if (index < 0) return
        if (carFormSections[index].number !in expandedSections) expandedSections.add(carFormSections[index].number)
        listState.scrollToItem(index)
        // Two frames pass so the newly opened section is composed and laid out before
        // bringIntoView runs; without the wait the field may not yet be placed to bring into view.
        withFrameNanos { }
        withFrameNanos { }
        invalidFieldRequester.bringIntoView()
    }

    // A server reply "field: message" is shown against that field; any message also shows above
    // the buttons.
    suspend fun showSaveError(message: String) {
        formMessage = message
        // Without ": " the fallback is empty, which matches no field. With "asking_price: must be
        // a number" the field is asking_price and its error becomes "must be a number"; a name not
        // in the form leaves only the message above the buttons.
        val field = message.substringBefore(": ", "")
        if (form?.fields?.any { it.name == field } == true) {
            validationErrors[field] = message.substringAfter(": ")
            showField(field)
        }
    }

    // Sends what a new car collected before it existed; false with the message shown on failure.
    suspend fun sendDrafts(newCarId: Long): Boolean {
        // Steps run in the order features, main image, gallery and stop at the first failure; the
        // message starts with "Vehicle saved." because the car itself already exists by then.
        if (draftStandardFeatures.isNotEmpty() || draftCustomFeatures.isNotEmpty()) {
            // toList sends a copy of the state lists rather than the live lists.
            val features = CarFeaturesApi.save(context, accessToken, newCarId, draftStandardFeatures.toList(), draftCustomFeatures.toList())
            if (features is VehicleFeaturesResult.Error) {
                formMessage = "Vehicle saved. ${features.message}"
                return false
            }
        }
        draftMainImage.value?.let { uri ->
            val main = uploadMainImage(context, accessToken, newCarId, uri)
            if (main is VehicleImagesResult.Error) {
                formMessage = "Vehicle saved. ${main.message}"
                return false
            }
        }
        if (draftGalleryImages.isNotEmpty()) {
            val gallery = uploadGalleryImages(context, accessToken, newCarId, draftGalleryImages.toList())
            if (gallery is VehicleImagesResult.Error) {
                formMessage = "Vehicle saved. ${gallery.message}"
                return false
            }
        }
        return true
    }

    // Entry point for both buttons, with saveAction "draft" or "publish".
    fun save(saveAction: String) {
        val current = form ?: return
        if (saving.value) return
        formMessage = null
        if (saveAction == "publish") {
            // A field with no entry in values falls back to its loaded value before the blank
            // check.
            val missing = current.fields.filter { it.requiredForPublish && (values[it.name] ?: it.value).isBlank() }
            if (missing.isNotEmpty()) {
                // Every missing field gets an error, but only the first in the form's field order
                // is scrolled to, and nothing is sent.
                missing.forEach { validationErrors[it.name] = "${it.label} is required to publish." }
                scope.launch { showField(missing.first().name) }
                return
            }
        }
        // Set before launching, so a tap that arrives before the coroutine runs returns at the
        // saving check.
        saving.value = true
        scope.launch {
            try {
                // isNew is true only until the first save returns an id; after that every save,
                // including a retry after a failed draft step, goes straight to saveAction with
                // savedCarId.
                val isNew = savedCarId == null
                // A new car is created as a Draft first: its photographs and features can only be
                // sent once it exists, and publishing needs them in place.
                val firstAction = if (isNew) "draft" else saveAction
                when (val result = CarFormApi.save(context, accessToken, savedCarId, current.fields, values, firstAction)) {
                    is VehicleSaveResult.Error -> showSaveError(result.message)
                    is VehicleSaveResult.Success -> {
                        // Stored before the drafts are sent, so if a draft step fails, the next
                        // save updates this car instead of creating another.
                        savedCarId = result.carId
                        if (isNew && !sendDrafts(result.carId)) return@launch
                        if (isNew && saveAction == "publish") {
                            // Second save of the same values, now as publish, against the id just
                            // created.
                            val published = CarFormApi.save(context, accessToken, result.carId, current.fields, values, saveAction)
                            if (published is VehicleSaveResult.Error) {
                                showSaveError(published.message)
                                return@launch
                            }
                        }
                        // The form closes only after every step has succeeded; any failure above
                        // returns first and keeps it open with its message.
                        onClose()
                    }
                }
            } finally {
                // Runs on success, error and cancellation alike, so the form is unlocked however
                // the save ends.
                saving.value = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F8))) {
        Surface(color = InventoryBlack, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(start = 8.dp, end = 16.dp, top = 10.dp, bottom = 16.dp)) {
                // Back is disabled during a save, so this button cannot close the form part way
                // through its steps.
                TextButton(onClick = onClose, enabled = !saving.value) {
                    InventorySymbol("back", Color.White, Modifier.size(16.dp))
                    Spacer(Modifier.width(3.dp))
                    Text("Back", color = Color.White, fontSize = 12.sp)
                }
                Column(Modifier.padding(start = 8.dp)) {
                    Text("VEHICLE LISTING", color = InventoryRed, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                    Spacer(Modifier.height(4.dp))
                    // The title follows carId, not savedCarId, so it still reads Add Vehicle after
                    // the first save of a new car.
                    Text(if (carId == null) "Add Vehicle" else "Edit Vehicle", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    val stockId = form?.stockId.orEmpty()
                    if (stockId.isNotBlank()) Text(stockId, color = Color(0xFFD0D5DD), fontSize = 12.sp)
                }
            }
        }

        val current = form
        // loading is checked first so a retry shows the spinner; current is null only when no load
        // has succeeded.
        when {
            loading -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = InventoryRed)
            }

            current == null -> Column(
                Modifier.fillMaxWidth().weight(1f).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(loadError ?: "Unable to load vehicle form.", color = InventoryRed, fontSize = 13.sp)
                OutlinedButton(onClick = { scope.launch { loadForm() } }) { Text("TRY AGAIN", color = InventoryRed) }
            }

            else -> {
                // While saving, every field shows read-only.
                val shownForm = if (saving.value) current.copy(fields = current.fields.map { it.copy(editable = false) }) else current
                // Receives the sections, every form and draft state, the pickers and the
                // requester; shownForm is passed instead of current so the read-only copy applies
                // during a save.
                val content = CarEditItemContent(
                    carFormSections, expandedSections, savedCarId, accessToken, shownForm, values, validationErrors,
                    invalidFieldRequester, firstInvalidField, draftStandardFeatures, draftCustomFeatures, draftNewFeature,
                    draftFeatureInputError, draftGalleryImages, draftMainPicker, draftMainImage, draftGalleryPicker,
                    imagePickError, saving,
                )
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // One item per section, keyed and typed by section number; the lambdas cast
                    // each entry to VehicleFormSection.
                    items(
                        count = carFormSections.size,
                        key = CarEditItemKey({ (it as VehicleFormSection).number }, carFormSections),
                        contentType = CarEditItemContentType({ (it as VehicleFormSection).number }, carFormSections),
                    ) { content(this, it) }
                }
                Surface(color = Color.White, border = BorderStroke(1.dp, InventoryBorder), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Shows the last save message, including the "Vehicle saved." notes from
                        // sendDrafts.
                        formMessage?.let { Text(it, color = InventoryRed, fontSize = 12.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton(
                                onClick = { save("draft") },
                                enabled = !saving.value,
                                modifier = Modifier.weight(1f).height(48.dp),
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, InventoryBlack),
                            ) { Text("SAVE DRAFT", color = InventoryBlack, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            Button(
                                onClick = { save("publish") },
                                enabled = !saving.value,
                                modifier = Modifier.weight(1f).height(48.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = InventoryRed),
                            ) {
                                // The spinner replaces the PUBLISH label during any save, Save
                                // Draft included.
                                if (saving.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                else Text("PUBLISH", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
