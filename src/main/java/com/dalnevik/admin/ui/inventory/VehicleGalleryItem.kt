package com.dalnevik.admin.ui.inventory

import com.dalnevik.admin.core.network.VehicleGalleryPhoto

// A gallery photograph as the detail screen lists it: the images API's VehicleGalleryPhoto (id, url, altText).
internal typealias VehicleGalleryItem = VehicleGalleryPhoto
