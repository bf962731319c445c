/*
 * Draws the bottom navigation bar for the four tab roots and switches tabs by resetting Nav to the
 * chosen root. The bar appears only when the current screen is one of those roots.
 */
package com.melvania.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private class NavTab(
  val key: String,
  val label: String,
  val icon: ImageVector,
  val root: Screen,
  val inBar: Boolean = true,
)

// 底栏的 Tab：各自的根页面。
private val TABS = listOf(
  NavTab("home", "首页", Icons.Filled.Home, Screen.Home()),
  NavTab("knowledge", "知识库", Icons.Filled.LocalLibrary, Screen.Knowledge),
  NavTab("sync", "同步", Icons.Filled.Sync, Screen.SyncCenter),
  NavTab("profile", "我的", Icons.Filled.Person, Screen.Profile),
)

// 当前页所属的 Tab（只认 Tab 的根页面）。
private fun tabOf(screen: Screen): NavTab? = TABS.firstOrNull {
  /**
   * Any Screen.Home matches the home tab whatever it holds, while other roots must equal the
   * screen.
   */
  it.root == screen || (it.root is Screen.Home && screen is Screen.Home)
}

/** 底栏：只在 Tab 根页面上显示；点选即换根。 */
@Composable
fun NavTabBar(nav: Nav) {
  val current = tabOf(nav.current) ?: return
  val shown = TABS.filter { it.inBar }
  // With fewer than two tabs in the bar it draws nothing.
  if (shown.size < 2) return
  NavigationBar(containerColor = MelvaNiaTheme.surfaceDark) {
    // Tapping the selected tab does nothing; another tab calls nav.reset with that tab's root.
    shown.forEach { tab ->
      NavigationBarItem(
        selected = tab.key == current.key,
        onClick = { if (tab.key != current.key) nav.reset(tab.root) },
        icon = { Icon(tab.icon, contentDescription = null) },
        label = { Text(tab.label) },
      )
    }
  }
}
