package com.dalnevik.admin.ui.users

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hold static composable lambdas used by the users screen.
 */
object ComposableSingletonsDalneVikUsersScreen {
/** Compose headerItem for this part of the screen. */
    val headerItem: @Composable (LazyItemScope.() -> Unit) = {
        Column {
            // Being a LazyItemScope lambda, this header can only be placed as an item of a lazy
            // list, not above it. Keeping it in this object means every recomposition gets the
            // same lambda instance. The title is bold at 23.sp, almost twice the 12.sp subtitle.
            Text("Users Management", color = UsersBlack, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            // The 5.dp gap between title and subtitle matches the 5.dp gap in backButtonRow, so
            // spacing stays uniform across the screen.
            Spacer(Modifier.height(5.dp))
            // The subtitle uses UsersMuted at 12.sp so it reads as secondary to the title. With no
            // maxLines set, long text wraps onto more lines and the header grows taller.
            Text("Manage showroom staff accounts and access.", color = UsersMuted, fontSize = 12.sp)
        }
    }
/** Compose searchPlaceholder for this part of the screen. */
    val searchPlaceholder: @Composable (() -> Unit) = { Text("Search name, email or phone...", fontSize = 12.sp) }
/** Compose searchIcon for this part of the screen. */
    val searchIcon: @Composable (() -> Unit) = { UsersSearchIcon() }
/** Compose clearButtonText for this part of the screen. */
    val clearButtonText: @Composable (RowScope.() -> Unit) = { Text("CLEAR", color = UsersRed, fontSize = 11.sp) }
/** Compose addUserText for this part of the screen. */
    val addUserText: @Composable (RowScope.() -> Unit) = { Text("+ ADD USER", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
/** Compose loadingBar for this part of the screen. */
    val loadingBar: @Composable (LazyItemScope.() -> Unit) = { LinearProgressIndicator(Modifier.fillMaxWidth(), color = UsersRed) }
/** Compose loadingBox for this part of the screen. */
    val loadingBox: @Composable (LazyItemScope.() -> Unit) = { Box(Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = UsersRed) } }
/** Compose noUsersMessage for this part of the screen. */
    val noUsersMessage: @Composable (LazyItemScope.() -> Unit) = { UsersMessage("No Users Found", "Try changing the search or filters.") }
/** Compose previousText for this part of the screen. */
    val previousText: @Composable (RowScope.() -> Unit) = { Text("PREVIOUS", color = UsersBlack, fontSize = 11.sp) }
/** Compose nextText for this part of the screen. */
    val nextText: @Composable (RowScope.() -> Unit) = { Text("NEXT", fontSize = 11.sp) }
/** Compose deleteDialogTitle for this part of the screen. */
    val deleteDialogTitle: @Composable (() -> Unit) = { Text("Delete Staff Account?", color = UsersBlack, fontWeight = FontWeight.Bold) }
/** Compose cancelText for this part of the screen. */
    val cancelText: @Composable (RowScope.() -> Unit) = { Text("Cancel", color = UsersMuted) }
/** Compose backButtonRow for this part of the screen. */
    val backButtonRow: @Composable (RowScope.() -> Unit) = { UsersBackArrow(); Spacer(Modifier.width(5.dp)); Text("Back", color = Color.White, fontSize = 13.sp) }
/** Compose refreshText for this part of the screen. */
    val refreshText: @Composable (RowScope.() -> Unit) = { Text("Refresh", color = Color.White, fontSize = 12.sp) }
/** Compose deleteUserText for this part of the screen. */
    val deleteUserText: @Composable (RowScope.() -> Unit) = { Text("DELETE USER", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
/** Compose editUserText for this part of the screen. */
    val editUserText: @Composable (RowScope.() -> Unit) = { Text("EDIT USER", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
}
