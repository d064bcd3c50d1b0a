// Stand-in for the app's Django REST server: profit reports (api-spec §3.16).
package standin

class ReportsRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "reports/profit/access/", ::access)
    }

    /** #54: whether the Bearer account may open Profit Reports. */
    private fun access(call: Call): Reply {
        val account = call.staff()
        return json(obj("can_view" to account.can("view_profit_report")))
    }
}
