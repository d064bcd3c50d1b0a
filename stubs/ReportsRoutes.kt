// Stand-in for the app's Django REST server: profit reports.
package standin

import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

class ReportsRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "reports/profit/access/", ::access)
        route("GET", "reports/profit/", ::profit)
    }

    /** Whether the Bearer account may open Profit Reports. */
    private fun access(call: Call): Reply {
        val account = call.staff()
        return json(obj("can_view" to account.can("view_profit_report")))
    }

    /**
     * Figures of the sold cars (status "sold") whose sold_at falls in the period — from_date/to_date
     * when either is given, else year and month (blank month = the whole year) — and whose
     * "stock_id brand model variant" contains `search`. Money as strings with two decimals; margin = profit
     * / revenue in per cent. Months are latest first; vehicles (latest sale first) are paged by page_size.
     */
    private fun profit(call: Call): Reply {
        call.require("view_profit_report")
        val fromText = call.q("from_date").trim()
        val toText = call.q("to_date").trim()
        val period: JSONObject
        val inPeriod: (LocalDate) -> Boolean
        if (fromText.isNotEmpty() || toText.isNotEmpty()) {
            val from = if (fromText.isEmpty()) null else date(fromText) ?: return detail(400, "Enter a valid from date (YYYY-MM-DD).")
            val to = if (toText.isEmpty()) null else date(toText) ?: return detail(400, "Enter a valid to date (YYYY-MM-DD).")
            if (from != null && to != null && from.isAfter(to)) return detail(400, "The from date must be on or before the to date.")
            inPeriod = { (from == null || !it.isBefore(from)) && (to == null || !it.isAfter(to)) }
            val label = when {
                from != null && to != null -> "${DAY.format(from)} – ${DAY.format(to)}"
                from != null -> "From ${DAY.format(from)}"
                else -> "Until ${DAY.format(to)}"
            }
            period = obj("from_date" to fromText, "to_date" to toText, "label" to label)
        } else {
            val year = call.q("year").trim().let { if (it.isEmpty()) LocalDate.now().year else it.toIntOrNull() }
                ?.takeIf { it in 1900..9999 } ?: return detail(400, "Enter a valid year.")
            val monthText = call.q("month").trim()
            val month = if (monthText.isEmpty()) null else monthText.toIntOrNull()?.takeIf { it in 1..12 }
                ?: return detail(400, "Enter a valid month (1-12).")
            inPeriod = { it.year == year && (month == null || it.monthValue == month) }
            period = obj("year" to year, "from_date" to "", "to_date" to "",
                "label" to if (month == null) "$year" else monthLabel(YearMonth.of(year, month)))
            if (month != null) period.put("month", month)
        }
        val search = call.q("search").trim().lowercase()
        val sold = db.cars
            .filter { it.optString("status") == "sold" }
            .mapNotNull { car -> date(car.optString("sold_at").take(10))?.let { car to it } }
            .filter { (car, day) ->
                inPeriod(day) && listOf("stock_id", "brand", "model", "variant")
                    .joinToString(" ") { car.optString(it) }.lowercase().contains(search)
            }
            .sortedWith(compareByDescending<Pair<JSONObject, LocalDate>> { it.second }.thenByDescending { it.first.optLong("id") })

        val months = sold.groupBy { YearMonth.from(it.second) }.toSortedMap(reverseOrder()).map { (month, cars) ->
            obj("year" to month.year, "month" to month.monthValue, "label" to monthLabel(month))
                .also { figures(cars.map { it.first }, it) }
        }
        val pageSize = (call.q("page_size").toIntOrNull() ?: 12).coerceIn(1, 100)
        val pages = maxOf(1, (sold.size + pageSize - 1) / pageSize)
        val page = (call.q("page").toIntOrNull() ?: 1).coerceIn(1, pages)
        val vehicles = sold.drop((page - 1) * pageSize).take(pageSize).map { (car, day) ->
            val revenue = money(car, "sold_price")
            val purchase = money(car, "purchase_cost")
            val additional = money(car, "additional_cost")
            val investment = purchase + additional
            val profit = revenue - investment
            obj(
                "id" to car.optLong("id"),
                "stock_id" to car.optString("stock_id"),
                "name" to listOf("brand", "model", "variant").map { car.optString(it) }.filter { it.isNotBlank() }.joinToString(" "),
                "brand" to car.optString("brand"),
                "model" to car.optString("model"),
                "variant" to car.optString("variant"),
                "sold_date" to day.toString(),
                "selling_price" to text(revenue),
                "purchase_cost" to text(purchase),
                "additional_cost" to text(additional),
                "investment" to text(investment),
                "profit" to text(profit),
                "margin" to margin(profit, revenue),
            )
        }
        return json(obj(
            "period" to period,
            "search" to call.q("search").trim(),
            "overview" to figures(sold.map { it.first }, obj()),
            "months" to arr(months),
            "vehicles" to arr(vehicles),
            "pagination" to obj(
                "page" to page,
                "pages" to pages,
                "total_filtered" to sold.size,
                "page_size" to pageSize,
                "has_next" to (page < pages),
                "has_previous" to (page > 1),
            ),
        ))
    }

    /** Puts sold_count, revenue, purchase_cost, additional_cost, investment (= purchase + additional), profit and margin of [cars] into [into]. */
    private fun figures(cars: List<JSONObject>, into: JSONObject): JSONObject {
        val revenue = cars.fold(BigDecimal.ZERO) { sum, car -> sum + money(car, "sold_price") }
        val purchase = cars.fold(BigDecimal.ZERO) { sum, car -> sum + money(car, "purchase_cost") }
        val additional = cars.fold(BigDecimal.ZERO) { sum, car -> sum + money(car, "additional_cost") }
        val investment = purchase + additional
        val profit = revenue - investment
        return into
            .put("sold_count", cars.size)
            .put("revenue", text(revenue))
            .put("purchase_cost", text(purchase))
            .put("additional_cost", text(additional))
            .put("investment", text(investment))
            .put("profit", text(profit))
            .put("margin", margin(profit, revenue))
    }

    private fun money(car: JSONObject, key: String): BigDecimal =
        car.optString(key).trim().toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun text(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Profit as a percentage of revenue, two decimals ("0.00" without revenue). */
    private fun margin(profit: BigDecimal, revenue: BigDecimal): String =
        if (revenue.signum() == 0) "0.00"
        else text(profit.multiply(BigDecimal(100)).divide(revenue, 2, RoundingMode.HALF_UP))

    private fun date(text: String): LocalDate? = runCatching { LocalDate.parse(text) }.getOrNull()

    private fun monthLabel(month: YearMonth) =
        "${month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} ${month.year}"

    private companion object {
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)
    }
}
