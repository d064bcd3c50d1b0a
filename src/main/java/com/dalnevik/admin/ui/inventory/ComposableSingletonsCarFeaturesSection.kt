/*
 * Holds the fixed labels of a car features editor as composable lambdas kept in an object, so each
 * lambda is built once and the same instance is handed to every caller instead of being recreated
 * on each recomposition.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCarFeaturesSection {

    /**
     * The plain () -> Unit shape fits a text field's placeholder slot.
     */
    internal val featureNamePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Enter feature name",
            fontSize = 13.sp
        )
    }

    /**
     * The RowScope receiver matches button content slots, which lay out their children in a Row.
     */
    internal val addFeatureText: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ ADD FEATURE",
            color = FeatureRed,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }

    internal val removeText: @Composable RowScope.() -> Unit = {
        Text(
            text = "REMOVE",
            color = FeatureRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val saveChangesText: @Composable RowScope.() -> Unit = {
        Text(
            text = "SAVE CHANGES",
            fontWeight = FontWeight.Bold
        )
    }

    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(text = "RETRY")
    }

    /**
     * The dialog body and title use the receiver-less shape of dialog slots.
     */
    internal val removeSavedFeaturesDialogText: @Composable () -> Unit = {
        Text(text = "Previously saved features will be removed from this vehicle. Do you want to continue?")
    }

    internal val removeSavedFeaturesDialogTitle: @Composable () -> Unit = {
        Text(text = "Remove Saved Features?")
    }
}
