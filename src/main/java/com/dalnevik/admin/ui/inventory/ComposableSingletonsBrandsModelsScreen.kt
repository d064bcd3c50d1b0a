/*
 * Keeps the fixed Compose content of the brands and models screen as lambdas held in one object,
 * so each is built once and callers reuse the same instance instead of making a new lambda. The
 * RowScope lambdas suit button content slots, the LazyItemScope ones are whole list items for the
 * loading and empty states, and those with no receiver fit plain composable slots.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the shared `@Composable` lambdas used by the brands and models screen.
 */
object ComposableSingletonsBrandsModelsScreen {

    // Content of the "back" text button
    internal val backText: @Composable RowScope.() -> Unit = {
        Text("\u2039 Back", color = Color.White, fontSize = 12.sp)
    }

    /**
     * White 12sp text, the same style as backText.
     */
    internal val refreshText: @Composable RowScope.() -> Unit = {
        Text("Refresh", color = Color.White, fontSize = 12.sp)
    }

    // Leading icon of the search field
    internal val searchIcon: @Composable () -> Unit = {
        MasterSearchIcon(Modifier.size(20.dp), BrandMuted)
    }

    /**
     * Has no receiver, so it is not limited to row or list item slots.
     */
    internal val allBrandsText: @Composable () -> Unit = {
        Text("All brands", fontSize = 12.sp)
    }

    // Loading indicator shown as a list item
    internal val loadingBox: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The full-width box with 32dp padding centres the spinner across the list.
            CircularProgressIndicator(color = BrandRed)
        }
    }

    /**
     * Used as a list item when no brand passes the current filters.
     */
    internal val noBrandsMessage: @Composable LazyItemScope.() -> Unit = {
        MasterEmpty("No brands match the selected filters.")
    }

    internal val noModelsMessage: @Composable LazyItemScope.() -> Unit = {
        MasterEmpty("No models match the selected filters.")
    }

    /**
     * The editor's cancel label is bold at 12sp, while the confirmation one below uses default
     * size in BrandMuted.
     */
    internal val editorCancelText: @Composable RowScope.() -> Unit = {
        Text("CANCEL", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val confirmationCancelText: @Composable RowScope.() -> Unit = {
        Text("CANCEL", color = BrandMuted)
    }

    /**
     * Same bold 12sp style as editorCancelText.
     */
    internal val editText: @Composable RowScope.() -> Unit = {
        Text("EDIT", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text("DELETE", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
