package com.melvania.mobile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * inBar defaults to true; false keeps the tab out of the bar.
 */
private class NavTab(
  val key: String,
  val label: String,
  val icon: ImageVector,
  val root: Screen,
  val inBar: Boolean = true,
)
