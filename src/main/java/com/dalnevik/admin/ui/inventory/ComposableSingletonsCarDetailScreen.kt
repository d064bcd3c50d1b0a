/*
 * Holds fixed composable lambdas as properties of one object, so each is built once and the same
 * instance can be passed to any slot that takes it. Lambdas with a RowScope receiver fit the
 * content slot of row-based buttons. The ones without a receiver fit slots such as dialog titles,
 * dialog text and field labels. None of them reads or keeps state. Colours come from DetailRed,
 * DetailGreen and DetailMuted, which are used here without an import.
 */
package com.dalnevik.admin.ui.inventory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable contents used by the car detail screen's buttons and dialogs.
object ComposableSingletonsCarDetailScreen {

   /**
    * The RowScope receiver lays out the arrow, a 5 dp gap and the word side by side.
    */
   internal val backButtonLabel: @Composable RowScope.() -> Unit = {
      DetailBackArrow()
      Spacer(Modifier.width(5.dp))
      Text("Back", color = Color.White, fontSize = 12.sp)
   }

   internal val refreshText: @Composable RowScope.() -> Unit = {
      Text("Refresh", color = Color.White, fontSize = 12.sp)
   }

   internal val tryAgainText: @Composable RowScope.() -> Unit = {
      Text("TRY AGAIN", color = DetailRed, fontWeight = FontWeight.Bold)
   }

   internal val editVehicleText: @Composable RowScope.() -> Unit = {
      Text("EDIT VEHICLE", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
   }

   internal val featureCheckMark: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center) {
         // The Box centres the check mark within whatever size the caller gives it.
         Text("\u2713", color = DetailGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      }
   }

   /**
    * No colour is set here, so the text takes the content colour supplied by the surrounding
    * button.
    */
   internal val deleteVehicleText: @Composable RowScope.() -> Unit = {
      Text("DELETE VEHICLE", fontSize = 11.sp, fontWeight = FontWeight.Bold)
   }

   internal val unpublishText: @Composable RowScope.() -> Unit = {
      Text("UNPUBLISH", color = DetailRed, fontWeight = FontWeight.Bold)
   }

   /**
    * This has the same content as deleteCancelText but is kept as a separate value, so each
    * dialog's button can be changed on its own.
    */
   internal val unpublishCancelText: @Composable RowScope.() -> Unit = {
      Text("CANCEL", color = DetailMuted)
   }

   internal val unpublishDialogTitle: @Composable () -> Unit = {
      Text("Unpublish Vehicle?", fontWeight = FontWeight.Bold)
   }

   internal val unpublishDialogText: @Composable () -> Unit = {
      Text("This vehicle will be removed from public website listings and saved as Draft. Its details and photographs will be preserved. You can publish it again later.")
   }

   internal val deleteCancelText: @Composable RowScope.() -> Unit = {
      Text("CANCEL", color = DetailMuted)
   }

   internal val deleteDialogTitle: @Composable () -> Unit = {
      Text("Delete Vehicle Permanently?", fontWeight = FontWeight.Bold)
   }

   internal val stockIdLabel: @Composable () -> Unit = {
      Text("Enter Stock ID")
   }

   internal val noPhotosMessage: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center) {
         Text("No vehicle photographs uploaded", color = DetailMuted, fontSize = 12.sp)
      }
   }

   /**
    * The padding sits on the Text itself, so any background the caller draws behind it includes
    * the 11 by 7 dp margin.
    */
   internal val tapToEnlargeText: @Composable () -> Unit = {
      Text(
         "TAP TO ENLARGE",
         Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
         color = Color.White,
         fontSize = 10.sp,
         fontWeight = FontWeight.SemiBold
      )
   }

   internal val closeText: @Composable RowScope.() -> Unit = {
      Text("CLOSE", color = Color.White, fontSize = 11.sp)
   }

   /**
    * The escape is a left-pointing single angle quotation mark, matching the right-pointing one in
    * nextText.
    */
   internal val previousText: @Composable RowScope.() -> Unit = {
      Text("\u2039 PREVIOUS", color = Color.White, fontSize = 12.sp)
   }

   internal val nextText: @Composable RowScope.() -> Unit = {
      Text("NEXT \u203a", color = Color.White, fontSize = 12.sp)
   }
}
