/*
 * Runs saveWallpaper on the IO dispatcher, sets the result as the theme's wallpaper image, and
 * reports the outcome through the toast state or Snack. The finally block clears wallpaperBusy
 * whether the save succeeds or fails.
 */
package com.melvania.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveWallpaperImage(
    context: Context,
    uri: Uri,
    toast: MutableState<String?>,
    wallpaperBusy: MutableState<Boolean>
) {
    try {
        val image = withContext(Dispatchers.IO) {
            saveWallpaper(context, uri)
        }
        MelvaNiaTheme.wallpaperImage = image
        // When a wallpaper video is set, the message says the image will show only after the video
        // is removed.
        toast.value =
            if (MelvaNiaTheme.wallpaperVideo == null) {
                "背景图片已保存"
            } else {
                "背景图片已保存，移除视频后显示"
            }
    } catch (e: Exception) {
        Snack.show("保存背景图片失败：" + friendlyError(e), true)
    } finally {
        wallpaperBusy.value = false
    }
}
