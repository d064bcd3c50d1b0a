/*
 * Holds composable lambdas for the login screen, each created once when the object initializes and
 * then shared: hint texts for the two credential fields, styled labels for the forgot-password and
 * sign-in actions, and a standalone rendering of the whole screen.
 */
package com.dalnevik.admin.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLoginScreen {
  internal val usernameHint: @Composable () -> Unit = {
    Text(
      text = "Enter your email or username"
    )
  }

  internal val passwordHint: @Composable () -> Unit = {
    Text(
      text = "Enter your password"
    )
  }

  /**
   * The RowScope receiver means this label can only be placed in slots that provide a RowScope, as
   * does the sign-in label below.
   */
  internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Forgot Password?",
      color = BrandRed,
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold
    )
  }

  internal val signInText: @Composable RowScope.() -> Unit = {
    Text(
      text = "SIGN IN",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
      letterSpacing = 1.2.sp
    )
  }

  /**
   * Renders DalneVikLoginScreen with handlers that ignore their arguments, so neither action has
   * any effect here.
   */
  internal val loginScreen: @Composable () -> Unit = {
    val onForgotPasswordClick: () -> Unit = {}
    val onSignInClick: (String, String) -> Unit = { _, _ -> }
    DalneVikLoginScreen(
      onForgotPasswordClick,
      onSignInClick
    )
  }
}
