/*
 * Loads one page of the car inventory over HTTP and turns the reply into an InventoryApiResult
 * instead of throwing. load builds a query URL from the filters, sends a GET with the Bearer token
 * on the IO dispatcher, and parses the JSON into cars, pagination and permissions, which are
 * wrapped in a Success. A non-2xx status, or any exception on the way, becomes an Error result.
 * Two private JSONObject extensions turn missing or JSON-null fields into Kotlin nulls. Each call
 * opens and closes its own connection, and nothing is shared between calls.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches paginated vehicle inventory from `GET /inventory/cars/`
 * using the signed-in admin Bearer token.
 */
object CarsInventoryApi {

    /**
     * A filter value of "all" leaves that query parameter out, so the server's own default
     * applies.
     */
    suspend fun load(
        context: Context,
        accessToken: String,
        page: Int = 1,
        pageSize: Int = 20,
        search: String = "",
        status: String = "all",
        publish: String = "all",
    ): InventoryApiResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val endpoint = buildString {
                append(ApiConfig.getBaseUrl(context).trimEnd('/'))
                append("/inventory/cars/")
                // Out-of-range values are clamped before they are sent: page 0 becomes 1, and
                // pageSize 100 becomes 50 while 0 becomes 1.
                append("?page=").append(page.coerceAtLeast(1))
                append("&page_size=").append(pageSize.coerceIn(1, 50))
                if (search.isNotBlank()) {
                    // A blank search adds no q parameter. Otherwise the text is trimmed and
                    // form-encoded, so " red car " is sent as red+car.
                    append("&q=").append(URLEncoder.encode(search.trim(), "UTF-8"))
                }
                if (status != "all") {
                    append("&status=").append(URLEncoder.encode(status, "UTF-8"))
                }
                if (publish != "all") {
                    append("&publish=").append(URLEncoder.encode(publish, "UTF-8"))
                }
            }
            val url = URL(endpoint)
            connection =
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Accept", "application/json")
                    useCaches = false
                }

            // Reading responseCode is what sends the request. For 4xx and 5xx replies the
            // errorStream may be null, and orEmpty then leaves the body as an empty string.
            val code = connection.responseCode
            val stream =
                if (code in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
            val body =
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (code !in 200..299) {
                // A "detail" message from the server is preferred. If the body is empty, is not
                // JSON or has no detail, the text depends on the code: for example, a 401 with an
                // HTML body gives "Your login session has expired."
                val detail =
                    runCatching { JSONObject(body).optString("detail") }
                        .getOrDefault("")
                        .ifBlank {
                            when (code) {
                                401 -> "Your login session has expired."
                                403 -> "You do not have inventory access."
                                else -> "Unable to load vehicles."
                            }
                        }
                // This early return still runs the finally block, so the connection is
                // disconnected.
                return@withContext InventoryApiResult.Error(detail, code)
            }

            val root = JSONObject(body)
            // results, pagination, permissions and each item's id are required, and getJSONArray,
            // getJSONObject and getLong throw if one is missing. The catch below turns that into
            // an Error. The optString and optInt calls return "" or 0 when a field is absent.
            val resultsJson = root.getJSONArray("results")
            val results = buildList {
                for (index in 0 until resultsJson.length()) {
                    val item = resultsJson.getJSONObject(index)
                    add(
                        InventoryCar(
                            id = item.getLong("id"),
                            stockId = item.optString("stock_id"),
                            name = item.optString("name"),
                            brand = item.optString("brand"),
                            model = item.optString("model"),
                            variant = item.optString("variant"),
                            year = item.optionalInt("manufacturing_year"),
                            kilometres = item.optionalInt("kilometres"),
                            fuel = item.optString("fuel"),
                            transmission = item.optString("transmission"),
                            status = item.optString("status"),
                            statusLabel = item.optString("status_label"),
                            publishStatus = item.optString("publish_status"),
                            isPublished = item.optBoolean("is_published"),
                            askingPrice = item.optionalString("asking_price"),
                            mainImageUrl = item.optionalString("main_image_url"),
                            shareUrl = item.optionalString("share_url"),
                        ),
                    )
                }
            }

            val paginationJson = root.getJSONObject("pagination")
            val pagination =
                InventoryPagination(
                    page = paginationJson.optInt("page"),
                    pageSize = paginationJson.optInt("page_size"),
                    total = paginationJson.optInt("total"),
                    pages = paginationJson.optInt("pages"),
                    hasNext = paginationJson.optBoolean("has_next"),
                    hasPrevious = paginationJson.optBoolean("has_previous"),
                )

            val permissionsJson = root.getJSONObject("permissions")
            val permissions =
                InventoryPermissions(
                    canView = permissionsJson.optBoolean("can_view"),
                    canAdd = permissionsJson.optBoolean("can_add"),
                    canEdit = permissionsJson.optBoolean("can_edit"),
                    canDelete = permissionsJson.optBoolean("can_delete"),
                    canViewAskingPrice = permissionsJson.optBoolean("can_view_asking_price"),
                )

            // This last expression is the value that withContext returns on success.
            InventoryApiResult.Success(
                InventoryPage(
                    cars = results,
                    pagination = pagination,
                    permissions = permissions,
                ),
            )
        } catch (error: Exception) {
            // This Error carries no HTTP status code, unlike the one built from a non-2xx
            // response.
            InventoryApiResult.Error(
                error.message ?: "Unable to connect to the inventory server.",
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * A field that is JSON null, missing, blank or the literal text "null" all give null.
     */
    private fun JSONObject.optionalString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * A missing or JSON-null value gives null. A value that is present but not numeric falls back
     * to optInt's default of 0.
     */
    private fun JSONObject.optionalInt(key: String): Int? = if (isNull(key)) null else optInt(key)
}
