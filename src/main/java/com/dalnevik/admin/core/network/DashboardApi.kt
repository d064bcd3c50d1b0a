/*
 * Fetches the admin dashboard summary with an authenticated GET and parses the JSON reply into a
 * DashboardSummary inside DashboardResult. Status codes 401 and 403 map to specific messages, and
 * any other status besides 200 maps to a generic HTTP message. Every exception becomes the same
 * generic Error, so load never throws to callers.
 */
package com.dalnevik.admin.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object DashboardApi {
    /**
     * Blocking network and parsing work runs on Dispatchers.IO, so callers may invoke load from
     * the main thread.
     */
    suspend fun load(context: Context, accessToken: String): DashboardResult = withContext(Dispatchers.IO) {
        // Building the URL and opening the connection do not contact the server yet, so this catch
        // only covers setup failures such as a malformed base URL.
        val connection = try {
            (URL("${ApiConfig.getBaseUrl(context)}dashboard/summary/")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                // Redirects are not followed, so a 3xx reply falls into the generic HTTP error
                // branch.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }
        } catch (_: Exception) {
            return@withContext DashboardResult.Error("Could not load the dashboard. Check the Django development server.")
        }
        try {
            val responseCode = connection.responseCode
            // Reading responseCode performs the request; errorStream serves non-2xx replies, and a
            // null stream yields an empty body.
            val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            // Only exactly 200 proceeds to parsing; a 204, for example, returns the HTTP 204 error
            // message.
            when (responseCode) {
                401 -> return@withContext DashboardResult.Error("Your session has expired. Please sign in again.")
                403 -> return@withContext DashboardResult.Error("You do not have permission to access this dashboard.")
                200 -> Unit
                else -> return@withContext DashboardResult.Error("Unable to load dashboard (HTTP $responseCode).")
            }

            // A non-JSON body or a missing stats, recent_requests or recent_cars key throws here
            // and ends in the generic Error below.
            val json = JSONObject(body)
            val stats = json.getJSONObject("stats")
            val dashboardStats = DashboardStats(
                availableCars = stats.nullableInt("available_cars"),
                reservedCars = stats.nullableInt("reserved_cars"),
                soldThisMonth = stats.nullableInt("sold_this_month"),
                carsAddedThisMonth = stats.nullableInt("cars_added_this_month"),
                testDrivesToday = stats.nullableInt("test_drives_today"),
                newTestDrives = stats.nullableInt("new_test_drives"),
                newBookings = stats.nullableInt("new_bookings"),
                newSellCar = stats.nullableInt("new_sell_car"),
                newContact = stats.nullableInt("new_contact"),
                newEnquiries = stats.nullableInt("new_enquiries"),
                enquiriesToday = stats.nullableInt("enquiries_today"),
                unreadNotifications = stats.nullableInt("unread_notifications"),
            )
            val recentRequests = json.getJSONArray("recent_requests")
            // optString turns missing text fields into empty strings, so every row holds non-null
            // text.
            val requests = (0 until recentRequests.length()).map { index ->
                recentRequests.getJSONObject(index).let { item ->
                    DashboardRequest(
                        type = item.optString("type"),
                        customer = item.optString("customer"),
                        summary = item.optString("summary"),
                        status = item.optString("status"),
                        createdAt = item.optString("created_at"),
                    )
                }
            }
            val recentCars = json.getJSONArray("recent_cars")
            val cars = (0 until recentCars.length()).map { index ->
                recentCars.getJSONObject(index).let { item ->
                    DashboardCar(
                        name = item.optString("name"),
                        stockId = item.optString("stock_id"),
                        year = item.nullableInt("year"),
                        status = item.optString("status"),
                        mainImageUrl = if (item.has("main_image_url") && !item.isNull("main_image_url")) {
                            item.optString("main_image_url").trim().takeIf { it.isNotEmpty() }
                        } else null,
                    )
                }
            }
            DashboardResult.Success(
                DashboardSummary(
                    date = json.optString("date"),
                    stats = dashboardStats,
                    recentRequests = requests,
                    recentCars = cars,
                ),
            )
        } catch (_: Exception) {
            DashboardResult.Error("Could not load the dashboard. Check the Django development server.")
        } finally {
            // Runs after every exit from the try, including the 401, 403 and non-200 returns.
            connection.disconnect()
        }
    }
    /**
     * Absent or null keys give null; a present value that getInt cannot read as an integer throws
     * and fails the whole load.
     */
    private fun JSONObject.nullableInt(name: String): Int? = if (has(name) && !isNull(name)) getInt(name) else null
}
