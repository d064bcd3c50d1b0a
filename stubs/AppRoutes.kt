// Stand-in for the app's Django REST server: the app-update check, outside /api/mobile/v1/.
package standin

class AppRoutes(standIn: StandIn) : Area(standIn) {
    init {
        route("GET", "/api/mobile/app/version/", ::version)
    }

    /** The seed's version record; apk_url is derived from version_name unless the record sets one. */
    private fun version(call: Call): Reply {
        val v = db.appVersion
        val name = v.optString("version_name")
        val apkUrl = v.optString("apk_url").ifBlank { "https://updates.example/downloads/app-staff-v$name.apk" }
        return json(obj(
            "available" to v.optBoolean("available"),
            "version_code" to v.optLong("version_code"),
            "version_name" to name,
            "apk_url" to apkUrl,
            "release_notes" to v.optString("release_notes"),
            "mandatory" to v.optBoolean("mandatory"),
        ))
    }
}
