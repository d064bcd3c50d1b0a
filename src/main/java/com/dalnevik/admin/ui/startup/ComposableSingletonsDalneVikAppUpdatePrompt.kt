/*
 * Holds fixed Compose text lambdas for an update dialog's title and its two action labels, each
 * built once as an object field.
 */
package com.dalnevik.admin.ui.startup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ComposableSingletonsDalneVikAppUpdatePrompt {
  internal val updateDialogTitle: @Composable () -> Unit = {
        Text(
          text = "Shree Cars Admin Update"
        )
      }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons.
   */
  internal val updateNowText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Update Now"
        )
      }

  internal val laterText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Later"
        )
      }
}
