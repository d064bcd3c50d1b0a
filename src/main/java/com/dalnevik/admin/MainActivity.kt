package com.dalnevik.admin

import android.content.Context
import android.widget.ImageView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
private fun DalneVikIntroLogo() {
  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .background(Color(0xFF0B0B0F)),
    contentAlignment = Alignment.Center,
  ) {
    AndroidView(
      modifier = Modifier.size(250.dp),
      factory = { ctx -> createLogoImage(ctx) },
    )
  }
}

private fun createLogoImage(ctx: Context): ImageView =
  ImageView(ctx).apply {
    setImageResource(R.mipmap.ic_launcher)
    scaleType = ImageView.ScaleType.FIT_CENTER
    contentDescription = "Example Motors Admin logo"
  }
