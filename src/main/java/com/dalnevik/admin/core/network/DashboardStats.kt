/*
 * Holds the dashboard counters, each a nullable integer, so any count may be absent.
 */
package com.dalnevik.admin.core.network

/**
 * A null count differs from zero and needs its own handling.
 */
data class DashboardStats(
    val availableCars: Int?,
    val reservedCars: Int?,
    val soldThisMonth: Int?,
    val carsAddedThisMonth: Int?,
    val testDrivesToday: Int?,
    val newTestDrives: Int?,
    val newBookings: Int?,
    val newSellCar: Int?,
    val newContact: Int?,
    val newEnquiries: Int?,
    val enquiriesToday: Int?,
    val unreadNotifications: Int?
)
