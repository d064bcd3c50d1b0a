/*
 * Copies the six editable text values of a MobileStaffProfile into the caller's Compose state
 * holders, one assignment each, so any UI reading them recomposes. The profile itself is only
 * read.
 */
package com.dalnevik.admin.ui.profile

import androidx.compose.runtime.MutableState
import com.dalnevik.admin.core.network.MobileStaffProfile

/**
 * Fills the editable profile fields from a loaded or saved profile.
 */
internal fun populateForm(
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    designation: MutableState<String>,
    profile: MobileStaffProfile
) {
    firstName.value = profile.firstName
    lastName.value = profile.lastName
    username.value = profile.username
    email.value = profile.email
    phone.value = profile.phone
    designation.value = profile.designation
}
