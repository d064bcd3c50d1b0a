/*
 * Holds reusable composable lambdas, each with a RowScope receiver, suited to slots whose content
 * is laid out in a row, such as button labels. Because each lambda is stored once as a val on a
 * singleton object, every caller that uses the same value receives the same lambda instance.
 */
package com.dalnevik.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivity {
    internal val tryAgain: @Composable RowScope.() -> Unit = {
        Text("TRY AGAIN")
    }

    internal val signInWithAnotherAccount: @Composable RowScope.() -> Unit = {
        Text("SIGN IN WITH ANOTHER ACCOUNT")
    }

    /**
     * Renders the same text as the other backToLogin values, but each one is a separate instance.
     */
    internal val backToLogin791919927: @Composable RowScope.() -> Unit = {
        Text("BACK TO LOGIN")
    }

    internal val backToLogin1167753398: @Composable RowScope.() -> Unit = {
        Text("BACK TO LOGIN")
    }

    internal val backToLogin1543586869: @Composable RowScope.() -> Unit = {
        Text("BACK TO LOGIN")
    }

    /**
     * The label's weight(1F) takes all leftover row width, pushing the red chevron to the trailing
     * edge. That modifier is only reachable through the RowScope receiver.
     */
    internal val myProfile: @Composable RowScope.() -> Unit = {
        Text("MY PROFILE", Modifier.weight(1F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("›", color = Color(0xFFED2426), fontSize = 22.sp)
    }

    internal val usersManagement: @Composable RowScope.() -> Unit = {
        Text("USERS MANAGEMENT", Modifier.weight(1F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("›", color = Color(0xFFED2426), fontSize = 22.sp)
    }

    internal val profitReports: @Composable RowScope.() -> Unit = {
        Text("PROFIT REPORTS", Modifier.weight(1F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("›", color = Color(0xFFED2426), fontSize = 22.sp)
    }

    internal val backToUsers: @Composable RowScope.() -> Unit = {
        Text("BACK TO USERS")
    }

    internal val backToLogin1020342283: @Composable RowScope.() -> Unit = {
        Text("BACK TO LOGIN")
    }

    /**
     * The explicit grey colour, smaller size and semibold weight override whatever text style the
     * surrounding slot supplies.
     */
    internal val dismiss: @Composable RowScope.() -> Unit = {
        Text("DISMISS", color = Color(0xFF667085), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val signInAgain: @Composable RowScope.() -> Unit = {
        Text("SIGN IN AGAIN")
    }
}
