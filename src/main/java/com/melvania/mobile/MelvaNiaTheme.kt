/*
 * Holds app-wide theme settings in Compose snapshot state, so composables that read them recompose
 * when the mode, darkness, zoom, skin or wallpaper changes. Every color and brush is a getter
 * recomputed on each read from themeMode and isDark. The green and sepia modes replace most
 * palette colors with fixed tones whatever isDark is. init and setTheme set themeMode and isDark
 * together, and setTheme also writes Api.appTheme. The canvas turns transparent whenever a
 * wallpaper or the dsh-original-combo skin is active.
 */
package com.melvania.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

object MelvaNiaTheme {
    /**
     * isDark is stored separately from themeMode, so assigning themeMode alone leaves isDark
     * unchanged.
     */
    var themeMode by mutableStateOf("light") // light / dark / sepia / green
    var isDark by mutableStateOf(false)
    var uiZoom by mutableFloatStateOf(1.0f)
    var splashSkin by mutableStateOf("default") // default / dsh-original-combo

    /* 壁纸：image 为图片，video 为视频；都为空时用纯主题背景。dim 为暗幕强度。 */
    var wallpaperImage by mutableStateOf<ImageBitmap?>(null)
    /**
     * A non-null value here, like a non-null wallpaperImage, makes canvasBackground transparent.
     */
    var wallpaperVideo by mutableStateOf<String?>(null)
    var wallpaperDim by mutableIntStateOf(72)

    fun init(mode: String, systemIsDark: Boolean) {
        themeMode = mode
        // "dark" gives true, while "light", "green" and "sepia" give false. Any other string
        // follows systemIsDark.
        isDark = when (mode) {
            "dark" -> true
            "light" -> false
            "green", "sepia" -> false
            else -> systemIsDark
        }
    }

    /**
     * Uses the same mapping as init, but also stores the mode in Api.appTheme. With the default
     * systemIsDark, an unlisted mode resolves to light.
     */
    fun setTheme(mode: String, systemIsDark: Boolean = false) {
        themeMode = mode
        Api.appTheme = mode
        isDark = when (mode) {
            "dark" -> true
            "light" -> false
            "green", "sepia" -> false
            else -> systemIsDark
        }
    }

    // 护眼（green）和羊皮纸（sepia）主题用各自的固定色，其余主题用传入的颜色
    private fun readingColor(green: Long, sepia: Long, fallback: Color): Color = when (themeMode) {
        "green" -> Color(green)
        "sepia" -> Color(sepia)
        else -> fallback
    }

    /**
     * The name notwithstanding, this follows isDark: mode "dark" gives 0xFF0B0F19 and mode "light"
     * gives 0xFFF7F8FC. Green and sepia always use their fixed tones.
     */
    val bgDark: Color get() = readingColor(0xFFE6EEE1, 0xFFF4ECDA, Color(if (isDark) 0xFF0B0F19 else 0xFFF7F8FC))
    /**
     * An alias, so bg and bgDark are always equal.
     */
    val bg: Color get() = bgDark

    // 画布背景：有图片/视频壁纸或 dsh-original-combo 皮肤时透明，否则用 bgDark
    val canvasBackground: Color get() =
        if (wallpaperImage != null || wallpaperVideo != null || MelvaNiaTheme.splashSkin == "dsh-original-combo") Color.Transparent else bgDark
    // 卡片壳底（深浅由 isDark 自动切）
    val surfaceDark: Color get() = readingColor(0xFFF4F8F0, 0xFFFBF6EA, Color(if (isDark) 0xFF111827 else 0xFFFFFFFF))
    /**
     * An alias of surfaceDark.
     */
    val surface: Color get() = surfaceDark
    /**
     * Green and sepia share their tones with surfaceCardHover, so the sidebar and hovered cards
     * match in those modes.
     */
    val surfaceSidebar: Color get() = readingColor(0xFFDBE7D4, 0xFFECE1C8, Color(if (isDark) 0xFF0F1524 else 0xFFEEF1F8))
    val surfaceCard: Color get() = readingColor(0xFFEAF1E5, 0xFFF3ECDC, Color(if (isDark) 0xFF161F33 else 0xFFF1F3F9))
    val surfaceCardHover: Color get() = readingColor(0xFFDBE7D4, 0xFFECE1C8, Color(if (isDark) 0xFF1E293B else 0xFFE2E8F0))
    // 深色下分割线用半透明白。
    val borderGlass: Color get() = readingColor(0xFFD5E0CC, 0xFFE2D6BB, if (isDark) Color(0x1FFFFFFF) else Color(0xFFE7EAF0))
    val borderStrong: Color get() = readingColor(0xFFC3D2BA, 0xFFD8C9A8, if (isDark) Color(0x28FFFFFF) else Color(0xFFD6DBE5))
    /**
     * Derived from primary at 40% alpha, so it tracks primary's mode switching.
     */
    val borderActive: Color get() = primary.copy(alpha = 0.4f)
    val primary: Color get() = readingColor(0xFF1F7A5A, 0xFFA8641F, Color(if (isDark) 0xFF818CF8 else 0xFF6366F1))
    val primaryIndigo: Color get() = readingColor(0xFF17604A, 0xFF8F5316, Color(if (isDark) 0xFF6366F1 else 0xFF4F46E5))
    /**
     * In green and sepia this equals primary, and violet likewise equals primaryIndigo.
     */
    val primaryLight: Color get() = readingColor(0xFF1F7A5A, 0xFFA8641F, Color(if (isDark) 0xFFA5B4FC else 0xFF818CF8))
    val violet: Color get() = readingColor(0xFF17604A, 0xFF8F5316, Color(if (isDark) 0xFFA78BFA else 0xFF8B5CF6))
    /**
     * cyan through gold ignore themeMode and switch only on isDark. emeraldInk is constant.
     */
    val cyan: Color get() = Color(if (isDark) 0xFF22D3EE else 0xFF06B6D4)
    val emerald: Color get() = Color(if (isDark) 0xFF34D399 else 0xFF10B981)
    val emeraldInk: Color get() = Color(0xFF047857)
    val amber: Color get() = Color(if (isDark) 0xFFFBBF24 else 0xFFF59E0B)
    val rose: Color get() = Color(if (isDark) 0xFFF87171 else 0xFFEF4444)
    val gold: Color get() = Color(if (isDark) 0xFFF59E0B else 0xFFD97706)
    val textPrimary get() = readingColor(0xFF1C2A20, 0xFF33281A, Color(if (isDark) 0xFFF8FAFC else 0xFF0F172A))
    val textSecondary get() = readingColor(0xFF4F6054, 0xFF64553C, Color(if (isDark) 0xFF94A3B8 else 0xFF5B6472))
    val textMuted get() = readingColor(0xFF5F6F64, 0xFF6F6049, Color(if (isDark) 0xFF64748B else 0xFF98A2B3))

    // Brushes
    val gradientPrimary get() = Brush.linearGradient(
        when(themeMode) {
            "green" -> listOf(Color(0xFF1F7A5A), Color(0xFF3D8F6D), Color(0xFF0F9D76))
            "sepia" -> listOf(Color(0xFFA8641F), Color(0xFFC07B32), Color(0xFFD99A4E))
            else -> listOf(Color(0xFF6366F1), Color(0xFF8B5CF6), Color(0xFFEC4899))
        }
    )
    /**
     * These three gradients are fixed in every mode.
     */
    val gradientCyan get() = Brush.linearGradient(listOf(Color(0xFF06B6D4), Color(0xFF6366F1)))
    val gradientOk get() = Brush.linearGradient(listOf(Color(0xFF10B981), Color(0xFF06B6D4)))
    val gradientWarn get() = Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFEF4444)))
    val gradientHero get() = when {
        // Green and sepia are tested before isDark, so they win even if isDark is true.
        MelvaNiaTheme.themeMode == "green" -> Brush.linearGradient(listOf(Color(0xFFDBE7D4), Color(0xFFEAF1E5), Color(0xFFF4F8F0)))
        MelvaNiaTheme.themeMode == "sepia" -> Brush.linearGradient(listOf(Color(0xFFECE1C8), Color(0xFFF3ECDC), Color(0xFFFBF6EA)))
        MelvaNiaTheme.isDark -> Brush.linearGradient(listOf(Color(0xFF1E1B4B), Color(0xFF172554), Color(0xFF0F172A)))
        else -> Brush.linearGradient(listOf(Color(0xFFEEF2FF), Color(0xFFF5F3FF), Color(0xFFFDF2F8)))
    }
    val gradientCardGlow get() = if (themeMode == "green" || themeMode == "sepia") {
        // Built from the theme's primary color, fading from 8% to 2% alpha.
        Brush.linearGradient(listOf(primary.copy(alpha = 0.08f), primary.copy(alpha = 0.02f)))
    } else if (MelvaNiaTheme.isDark) {
        Brush.linearGradient(listOf(Color(0x286366F1), Color(0x0C8B5CF6)))
    } else {
        Brush.linearGradient(listOf(Color(0x146366F1), Color(0x068B5CF6)))
    }
}
