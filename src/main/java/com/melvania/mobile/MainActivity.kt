package com.melvania.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // Notification tap target, held as Compose state so the UI observes changes.
    internal var notificationTarget by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the Api settings below are read into MelvaNiaTheme.
        Api.init(this)
        // Null when the activity was not opened from a notification, or when the extra is absent.
        notificationTarget = intent?.getStringExtra("com.melvania.mobile.NOTIFICATION_TARGET")
        // Seed the theme from the stored settings, then let the composable refine
        // it against the live configuration.
        MelvaNiaTheme.uiZoom = Api.uiZoom
        MelvaNiaTheme.splashSkin = Api.splashSkin
        MelvaNiaTheme.wallpaperVideo = Api.wallpaperVideo
        MelvaNiaTheme.wallpaperDim   = Api.wallpaperDim
        setContent {
            val systemDark = isSystemInDarkTheme()
            val mode = MelvaNiaTheme.themeMode
            // Keyed on both values, so a system dark-mode switch or a theme-mode change re-runs
            // init without restarting the activity.
            LaunchedEffect(systemDark, mode) { MelvaNiaTheme.init(Api.appTheme, systemDark) }
            // Decode the custom wallpaper once, off the main thread.
            val ctx = this
            // The Unit key makes this run once when setContent first composes, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                MelvaNiaTheme.wallpaperImage = withContext(Dispatchers.IO) { loadWallpaper(ctx) }
            }
            val dark = MelvaNiaTheme.isDark
            val scheme = if (dark) darkColorScheme(
                primary = MelvaNiaTheme.primary, onPrimary = Color.White,
                secondary = MelvaNiaTheme.violet, onSecondary = Color.White,
                tertiary = MelvaNiaTheme.cyan,
                background = MelvaNiaTheme.bgDark, onBackground = MelvaNiaTheme.textPrimary,
                surface = MelvaNiaTheme.surfaceDark, onSurface = MelvaNiaTheme.textPrimary,
                surfaceVariant = MelvaNiaTheme.surfaceCard, onSurfaceVariant = MelvaNiaTheme.textSecondary,
                error = MelvaNiaTheme.rose,
                outline = MelvaNiaTheme.borderGlass,
            ) else lightColorScheme(
                primary = MelvaNiaTheme.primary, onPrimary = Color.White,
                secondary = MelvaNiaTheme.violet, onSecondary = Color.White,
                tertiary = MelvaNiaTheme.cyan,
                background = MelvaNiaTheme.bgDark, onBackground = MelvaNiaTheme.textPrimary,
                surface = MelvaNiaTheme.surfaceDark, onSurface = MelvaNiaTheme.textPrimary,
                surfaceVariant = MelvaNiaTheme.surfaceCard, onSurfaceVariant = MelvaNiaTheme.textSecondary,
                error = MelvaNiaTheme.rose,
                outline = MelvaNiaTheme.borderGlass,
            )
            // ── Tune the platform chrome to the palette ──────────────────────────
            // Repaint the system bars with the theme colours and match the bar icons
            // to the palette's luminance.
            val view = LocalView.current
            // Skipped in edit mode, where view.context is not an Activity and the cast would fail.
            if (!view.isInEditMode) {
                SideEffect {
                    val window = (view.context as Activity).window
                    // Paint the bars with the app background so they read as one
                    // continuous surface.
                    val bar = MelvaNiaTheme.bgDark.toArgb()
                    window.statusBarColor = bar
                    window.navigationBarColor = bar
                    WindowCompat.getInsetsController(window, view).apply {
                        // A light palette gets dark bar icons, so they stay readable on the light
                        // bar colour.
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
            }
            // Settings → Zoom: scale every dp/sp in the UI by scaling the Density used
            // by this composition. Overriding LocalDensity before MainContent makes
            // Compose measure everything at the new density, so text stays crisp.
            val baseDensity = LocalDensity.current
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = baseDensity.density * MelvaNiaTheme.uiZoom,
                    fontScale = baseDensity.fontScale,
                )
            ) {
                // 开机动画（SplashMobile）刚放过就不再放启动页。
                var introDone by remember { mutableStateOf(intent.getBooleanExtra(EXTRA_INTRO_PLAYED, false)) }
                if (introDone) MainContent(scheme, this@MainActivity) else StartupSplash { introDone = true }
            }
        }
    }

    // Delivered while the activity is alive; the first intent is read in onCreate above.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of `intent`, including onCreate after a
        // recreation, see this notification rather than the launching one.
        setIntent(intent)
        notificationTarget = intent.getStringExtra("com.melvania.mobile.NOTIFICATION_TARGET")
    }
}
