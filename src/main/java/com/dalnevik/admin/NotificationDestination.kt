package com.dalnevik.admin

/** The screen that an opened notification of kind shows; an assignment opens the test drives. */
internal fun notificationDestination(kind: String): String = when (kind) {
    "test_drive", "assignment" -> "test_drives"
    "booking" -> "bookings"
    "sell_car" -> "sell_car"
    else -> "dashboard"
}
