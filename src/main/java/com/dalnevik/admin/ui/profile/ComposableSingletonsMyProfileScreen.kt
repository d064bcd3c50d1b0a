/*
 * Holds fixed composable lambdas that draw the labels and text for buttons, dialogs and the
 * password hint on the profile screen, stored as object properties so each is created once and
 * reused. Most take a RowScope receiver so they fit a button's row content; the hint and two
 * dialog texts take none.
 */
package com.dalnevik.admin.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsMyProfileScreen {
    /**
     * Same word as RemoveRedTextButtonLabel but muted, smaller and semi-bold; they are separate
     * values, so editing one leaves the other unchanged.
     */
    val RemoveOutlinedButtonLabel: @Composable (RowScope.() -> Unit) = { 
        Text(text = "REMOVE", color = ProfileMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    val CancelProfileTextButtonLabel: @Composable (RowScope.() -> Unit) = { 
        Text(text = "CANCEL", color = ProfileMuted)
    }
    /**
     * Needs no row receiver; the 13 dp padding applies on all four sides.
     */
    val PasswordHintText: @Composable (() -> Unit) = { 
        Text(
            text = "Protect your staff account by updating your password regularly.",
            color = ProfileMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(13.dp),
            lineHeight = 19.sp
        )
    }
    val ChangePasswordLabel: @Composable (RowScope.() -> Unit) = { 
        Text(
            text = "CHANGE PASSWORD",
            color = ProfileRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Draws the same as CancelProfileTextButtonLabel, yet is a separate value.
     */
    val CancelDialogTextButtonLabel: @Composable (RowScope.() -> Unit) = { 
        Text(text = "CANCEL", color = ProfileMuted)
    }
    val RemoveProfilePhotoTitle: @Composable (() -> Unit) = { Text(text = "Remove Profile Photo?") }
    val RemoveProfilePhotoMessage: @Composable (() -> Unit) = { Text(text = "Your existing profile photo will be removed from your Example Motors account.") }
    val RemoveRedTextButtonLabel: @Composable (RowScope.() -> Unit) = { 
        Text(text = "REMOVE", color = ProfileRed)
    }
    val CancelTextLabel: @Composable (RowScope.() -> Unit) = { Text(text = "CANCEL") }
    /**
     * As row content, the arrow, the 5 dp spacer and the white text sit left to right.
     */
    val BackButtonLabel: @Composable (RowScope.() -> Unit) = { 
        ProfileBackArrow()
        Spacer(Modifier.width(5.dp))
        Text("Back", color = Color.White, fontSize = 13.sp)
    }
    val RefreshButtonLabel: @Composable (RowScope.() -> Unit) = { 
        Text("Refresh", color = Color.White, fontSize = 12.sp)
    }
}
