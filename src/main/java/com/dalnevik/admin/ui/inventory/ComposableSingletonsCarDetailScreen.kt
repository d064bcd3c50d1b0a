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
object `ComposableSingletons$CarDetailScreenKt` {

   /**
    * The RowScope receiver makes this usable as button content; the arrow and the label sit side
    * by side with a 5 dp gap.
    */
   internal val `lambda$-167578753`: @Composable RowScope.() -> Unit = {
      DetailBackArrow()
      Spacer(Modifier.width(5.dp))
      Text("Back", color = Color.White, fontSize = 12.sp)
   }

   internal val `lambda$-2002007512`: @Composable RowScope.() -> Unit = {
      Text("Refresh", color = Color.White, fontSize = 12.sp)
   }

   internal val `lambda$211191267`: @Composable RowScope.() -> Unit = {
      Text("TRY AGAIN", color = DetailRed, fontWeight = FontWeight.Bold)
   }

   internal val `lambda$1893197618`: @Composable RowScope.() -> Unit = {
      Text("EDIT VEHICLE", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
   }

   /**
    * This has no row scope, so it fits a plain slot; the Box centres the check mark within
    * whatever size that slot gives.
    */
   internal val `lambda$-1530862026`: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center) {
         Text("\u2713", color = DetailGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      }
   }

   /**
    * No color is given, so the label takes the content color of whichever button hosts it.
    */
   internal val `lambda$-1772352543`: @Composable RowScope.() -> Unit = {
      Text("DELETE VEHICLE", fontSize = 11.sp, fontWeight = FontWeight.Bold)
   }

   internal val `lambda$-1653703680`: @Composable RowScope.() -> Unit = {
      Text("UNPUBLISH", color = DetailRed, fontWeight = FontWeight.Bold)
   }

   /**
    * This has the same text as the other CANCEL label, but each is its own value, so editing one
    * leaves the other dialog unchanged.
    */
   internal val `lambda$871792002`: @Composable RowScope.() -> Unit = {
      Text("CANCEL", color = DetailMuted)
   }

   internal val `lambda$758336967`: @Composable () -> Unit = {
      Text("Unpublish Vehicle?", fontWeight = FontWeight.Bold)
   }

   internal val `lambda$-126398840`: @Composable () -> Unit = {
      Text("This vehicle will be removed from public website listings and saved as Draft. Its details and photographs will be preserved. You can publish it again later.")
   }

   internal val `lambda$-1880960981`: @Composable RowScope.() -> Unit = {
      Text("CANCEL", color = DetailMuted)
   }

   internal val `lambda$757900080`: @Composable () -> Unit = {
      Text("Delete Vehicle Permanently?", fontWeight = FontWeight.Bold)
   }

   internal val `lambda$-1375241568`: @Composable () -> Unit = {
      Text("Enter Stock ID")
   }

   internal val `lambda$65091251`: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center) {
         Text("No vehicle photographs uploaded", color = DetailMuted, fontSize = 12.sp)
      }
   }

   /**
    * The padding is on the Text itself, so the label keeps its 11 by 7 dp spacing wherever it is
    * placed.
    */
   internal val `lambda$-500754015`: @Composable () -> Unit = {
      Text(
         "TAP TO ENLARGE",
         Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
         color = Color.White,
         fontSize = 10.sp,
         fontWeight = FontWeight.SemiBold
      )
   }

   internal val `lambda$2137231037`: @Composable RowScope.() -> Unit = {
      Text("CLOSE", color = Color.White, fontSize = 11.sp)
   }

   internal val `lambda$1866473816`: @Composable RowScope.() -> Unit = {
      Text("\u2039 PREVIOUS", color = Color.White, fontSize = 12.sp)
   }

   internal val `lambda$-1920210225`: @Composable RowScope.() -> Unit = {
      Text("NEXT \u203a", color = Color.White, fontSize = 12.sp)
   }
}
