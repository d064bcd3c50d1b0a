package com.dalnevik.admin.ui.inventory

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevik.admin.core.network.BrandsModelsApi
import com.dalnevik.admin.core.network.BrandsModelsResult
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val holders = ComposableSingletonsBrandsModelsScreen

/**
 * The brands and models master data: a brand tab and a model tab with search, an active/inactive
 * filter and (models) a brand filter, an editor to add or rename either, and confirmations for
 * activating, deactivating and deleting. Edit and delete follow the server's permissions.
 */
@Composable
fun DalneVikBrandsModelsScreen(
    accessToken: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var noticeIsError by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("brand") }
    val search = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("all") }
    val brandFilter = remember { mutableStateOf<Long?>(null) }
    // The editor is open while editorKind names "brand" or "model"; editorId null adds one.
    val editorKind = remember { mutableStateOf("") }
    val editorId = remember { mutableStateOf<Long?>(null) }
    val editorName = remember { mutableStateOf("") }
    val editorBrandId = remember { mutableStateOf<Long?>(null) }
    val formError = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf<PendingMasterAction?>(null) }

    suspend fun reload() {
        loading = true
        when (val result = BrandsModelsApi.load(context, accessToken)) {
            is BrandsModelsResult.Success -> {
                data = result.body
                loadError = null
            }
            is BrandsModelsResult.Error -> loadError = result.message
        }
        loading = false
    }

    LaunchedEffect(accessToken) { reload() }
    // An opened editor sits at the top of the list.
    LaunchedEffect(editorKind.value, editorId.value) {
        if (editorKind.value.isNotEmpty()) listState.animateScrollToItem(0)
    }

    val brands = remember(data) { objects(data?.optJSONArray("brands")) }
    val models = remember(data) { objects(data?.optJSONArray("models")) }
    val perms = remember(data) { data?.optJSONObject("permissions") ?: JSONObject() }

    val query = search.value.trim()
    fun shown(item: JSONObject, vararg keys: String) =
        (query.isEmpty() || keys.any { string(item, it).contains(query, ignoreCase = true) }) &&
            when (filter.value) {
                "active" -> item.optBoolean("is_active")
                "inactive" -> !item.optBoolean("is_active")
                else -> true
            }
    val filterBrandName = brands.firstOrNull { it.optLong("id") == brandFilter.value }?.let { string(it, "name") }
    val shownBrands = brands.filter { shown(it, "name") }
    val shownModels = models.filter {
        shown(it, "name", "brand_name") && (brandFilter.value == null || string(it, "brand_name") == filterBrandName)
    }

    fun saveEditor() {
        if (busy) return
        busy = true
        formError.value = ""
        scope.launch {
            val result = BrandsModelsApi.change(
                context, accessToken, editorKind.value, if (editorId.value == null) "add" else "edit",
                editorId.value, editorName.value, editorBrandId.value,
            )
            when (result) {
                is BrandsModelsResult.Success -> {
                    editorKind.value = ""
                    notice = result.body.optString("message").ifBlank { result.body.optString("detail", "Saved.") }
                    noticeIsError = false
                    reload()
                }
                is BrandsModelsResult.Error -> formError.value = result.message
            }
            busy = false
        }
    }

    fun runConfirmed(pending: PendingMasterAction) {
        confirmation.value = null
        busy = true
        scope.launch {
            when (val result = BrandsModelsApi.change(context, accessToken, pending.kind, pending.action, pending.item.optLong("id"))) {
                is BrandsModelsResult.Success -> {
                    notice = result.body.optString("message").ifBlank { result.body.optString("detail", "Saved.") }
                    noticeIsError = false
                    reload()
                }
                is BrandsModelsResult.Error -> {
                    notice = result.message
                    noticeIsError = true
                }
            }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F8))) {
        Surface(color = InventoryBlack, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(start = 8.dp, end = 8.dp, top = 10.dp, bottom = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack, content = holders.backText)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { scope.launch { reload() } }, enabled = !loading, content = holders.refreshText)
                }
                Column(Modifier.padding(horizontal = 8.dp)) {
                    Text("MASTER DATA", color = BrandRed, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("Brands & Models", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Vehicle makes and models offered in the car form", color = Color(0xFFD0D5DD), fontSize = 12.sp)
                }
            }
        }

        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MasterChip("BRANDS (${brands.size})", tab.value == "brand", Modifier.weight(1f)) { tab.value = "brand" }
                MasterChip("MODELS (${models.size})", tab.value == "model", Modifier.weight(1f)) { tab.value = "model" }
            }
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(if (tab.value == "brand") "Search brands" else "Search models", fontSize = 13.sp) },
                leadingIcon = holders.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("all" to "ALL", "active" to "ACTIVE", "inactive" to "INACTIVE").forEach { (value, label) ->
                    MasterChip(label, filter.value == value) { filter.value = value }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (tab.value == "model") {
                    Box(Modifier.weight(1f)) {
                        var open by remember { mutableStateOf(false) }
                        OutlinedButton(onClick = { open = true }, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth()) {
                            if (filterBrandName == null) holders.allBrandsText() else Text(filterBrandName, fontSize = 12.sp)
                            Spacer(Modifier.weight(1f))
                            InventorySymbol("next", BrandMuted, Modifier.size(12.dp).rotate(90f))
                        }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            DropdownMenuItem(text = holders.allBrandsText, onClick = {
                                open = false
                                brandFilter.value = null
                            })
                            brands.forEach { brand ->
                                DropdownMenuItem(text = { Text(string(brand, "name"), fontSize = 12.sp) }, onClick = {
                                    open = false
                                    brandFilter.value = brand.optLong("id")
                                })
                            }
                        }
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }
                if (perms.optBoolean(if (tab.value == "brand") "add_brand" else "add_model")) {
                    Button(
                        onClick = {
                            editorKind.value = tab.value
                            editorId.value = null
                            editorName.value = ""
                            editorBrandId.value = if (tab.value == "model") brandFilter.value else null
                            formError.value = ""
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandRed),
                    ) { Text(if (tab.value == "brand") "+ ADD BRAND" else "+ ADD MODEL", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        ) {
            if (editorKind.value.isNotEmpty()) {
                item(key = "editor") {
                    MasterEditor(editorKind, editorId, editorName, editorBrandId, formError, brands, busy, onSave = ::saveEditor)
                }
            }
            notice?.let { text ->
                item(key = "notice") {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        shape = RoundedCornerShape(11.dp),
                        color = if (noticeIsError) Color(0xFFFFEBED) else Color(0xFFE8F7EE),
                    ) {
                        Text(text, Modifier.padding(13.dp), color = if (noticeIsError) BrandRed else DetailGreen, fontSize = 12.sp)
                    }
                }
            }
            val current = data
            when {
                current == null && loading -> item(content = holders.loadingBox)
                current == null -> item {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(loadError ?: "Unable to load brands and models.", color = BrandRed, fontSize = 13.sp)
                        TextButton(onClick = { scope.launch { reload() } }) { Text("TRY AGAIN", color = BrandRed) }
                    }
                }
                tab.value == "brand" && shownBrands.isEmpty() -> item(content = holders.noBrandsMessage)
                tab.value == "brand" -> {
                    val content = BrandsModelsItemContent(
                        shownBrands, perms, brands, editorKind, editorId, editorName, brandFilter, editorBrandId, formError,
                        confirmation, tab, search, filter,
                    )
                    items(shownBrands.size) { content(this, it) }
                }
                shownModels.isEmpty() -> item(content = holders.noModelsMessage)
                else -> {
                    val content = ModelsItemContent(
                        shownModels, perms, brands, editorKind, editorId, editorName, brandFilter, editorBrandId, formError, confirmation,
                    )
                    items(shownModels.size) { content.invoke(this, it) }
                }
            }
        }
    }

    confirmation.value?.let { pending ->
        val name = string(pending.item, "name")
        val verb = when {
            pending.action == "delete" -> "delete"
            pending.item.optBoolean("is_active") -> "deactivate"
            else -> "activate"
        }
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            title = { Text("${verb.replaceFirstChar { it.uppercase() }} ${pending.kind}?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    when (verb) {
                        "delete" -> "\"$name\" will be removed permanently."
                        "deactivate" -> "\"$name\" will no longer be offered for vehicles."
                        else -> "\"$name\" will be offered for vehicles again."
                    },
                )
            },
            confirmButton = {
                Button(onClick = { runConfirmed(pending) }, colors = ButtonDefaults.buttonColors(containerColor = BrandRed)) {
                    Text(verb.uppercase(), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }, content = holders.confirmationCancelText) },
            shape = RoundedCornerShape(18.dp),
            containerColor = Color.White,
        )
    }
}

// Adds or renames a brand or model; a model also picks its brand, the chosen one listed first.
@Composable
private fun MasterEditor(
    editorKind: MutableState<String>,
    editorId: MutableState<Long?>,
    editorName: MutableState<String>,
    editorBrandId: MutableState<Long?>,
    formError: MutableState<String>,
    brands: List<JSONObject>,
    busy: Boolean,
    onSave: () -> Unit,
) {
    val kind = editorKind.value
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, BrandRed),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "${if (editorId.value == null) "Add" else "Edit"} $kind",
                color = InventoryBlack,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            OutlinedTextField(
                value = editorName.value,
                onValueChange = {
                    editorName.value = it
                    formError.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (kind == "brand") "Brand name" else "Model name") },
                singleLine = true,
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
            )
            if (kind == "model") {
                var open by remember { mutableStateOf(false) }
                val chosen = brands.firstOrNull { it.optLong("id") == editorBrandId.value }
                Box {
                    OutlinedButton(onClick = { open = true }, enabled = !busy, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth()) {
                        Text(chosen?.let { string(it, "name") } ?: "Select brand", color = if (chosen == null) BrandMuted else InventoryBlack, fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        InventorySymbol("next", BrandMuted, Modifier.size(12.dp).rotate(90f))
                    }
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                        brands.sortedWith(BrandsModelsSortComparator(editorBrandId)).forEach { brand ->
                            DropdownMenuItem(text = { Text(string(brand, "name")) }, onClick = {
                                open = false
                                editorBrandId.value = brand.optLong("id")
                                formError.value = ""
                            })
                        }
                    }
                }
            }
            if (formError.value.isNotBlank()) Text(formError.value, color = BrandRed, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { editorKind.value = "" },
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = BrandMuted),
                    content = holders.editorCancelText,
                )
                Button(onClick = onSave, enabled = !busy, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = BrandRed)) {
                    Text("SAVE", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// A tab or filter choice.
@Composable
private fun MasterChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) BrandRed else Color.White,
        border = BorderStroke(1.dp, if (selected) BrandRed else InventoryBorder),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) Color.White else InventoryBlack,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
