package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each property is one shared, capture-free lambda, so callers pass the same object on every
 * recomposition rather than allocating new content each time.
 */
internal object ComposableSingletonsCarFeaturesSectionKt {

    internal val lambda530411024: @Composable () -> Unit = {
        Text(
            text = "Enter feature name",
            fontSize = 13.sp
        )
    }

    /**
     * The RowScope receiver fits content slots that lay out in a Row, as Material 3 buttons do;
     * the plain lambdas suit other slots.
     */
    internal val lambda_1407919945: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ ADD FEATURE",
            color = FeatureRed,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda2143149073: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }

    internal val lambda_1887618293: @Composable RowScope.() -> Unit = {
        Text(
            text = "REMOVE",
            color = FeatureRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda2076797122: @Composable RowScope.() -> Unit = {
        Text(
            text = "SAVE CHANGES",
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda1587494875: @Composable RowScope.() -> Unit = {
        Text(text = "RETRY")
    }

    internal val lambda_2050835945: @Composable () -> Unit = {
        Text(text = "Previously saved features will be removed from this vehicle. Do you want to continue?")
    }

    internal val lambda_237043242: @Composable () -> Unit = {
        Text(text = "Remove Saved Features?")
    }
}
