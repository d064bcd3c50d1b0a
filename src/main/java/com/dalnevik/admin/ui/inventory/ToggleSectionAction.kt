/*
 * Toggles one section between expanded and collapsed by adding its number to, or removing it from,
 * the shared list of expanded sections.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleSectionAction(
    private val expandedSections: SnapshotStateList<String>,
    private val section: VehicleFormSection
) : () -> Unit {
    override fun invoke() {
        if (expandedSections.contains(section.number)) expandedSections.remove(section.number) else expandedSections.add(section.number)
    }
}
