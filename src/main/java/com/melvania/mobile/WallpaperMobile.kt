/*
 * Picks and draws the app's full-screen background and manages the stored wallpaper image.
 * AppWallpaper renders the theme's video source first, then its image, and ties a WallpaperVideo
 * view's playback to the host lifecycle. The image path copies a picked uri into app storage and
 * decodes it downsampled. loadWallpaper and clearWallpaper read and remove that same file.
 */
package com.melvania.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream

// Video wins over image; without either, the DSH skin draws its own ocean background.
@Composable
fun AppWallpaper() {
    val videoSrc = MelvaNiaTheme.wallpaperVideo
    val imgSrc = MelvaNiaTheme.wallpaperImage
    if (videoSrc != null) {
        val context = LocalContext.current
        // The cast requires the composition's context to be a LifecycleOwner; any other context
        // throws ClassCastException here.
        val lifecycle = (context as LifecycleOwner).lifecycle
        // A new uri creates a new player. If playback fails, the source is cleared so it isn't retried forever.
        val video = remember(videoSrc) {
            WallpaperVideo(context, Uri.parse(videoSrc), lifecycle) {
                // each failed callback clears again. if another video was selected meanwhile, leave that new choice alone.
                if (MelvaNiaTheme.wallpaperVideo == videoSrc) {
                    Api.wallpaperVideo = null
                    MelvaNiaTheme.wallpaperVideo = null
                    // release the persisted read permission so the app doesn't keep an obsolete grant.
                    runCatching {
                        context.contentResolver.releasePersistableUriPermission(
                            Uri.parse(videoSrc), Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                    Snack.show("\u89c6\u9891\u58c1\u7eb8\u65e0\u6cd5\u64ad\u653e\uff0c\u5df2\u6062\u590d\u5176\u4ed6\u80cc\u666f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", true)
                }
            }
        }
        // Keyed on the view and the lifecycle, so a new uri removes the old observer and releases
        // the old player before the new one is wired up; a second release call after the surface
        // is destroyed finds null fields and does nothing.
        DisposableEffect(video, lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> video.resumePlayback()
                    Lifecycle.Event.ON_PAUSE -> video.pausePlayback()
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
                video.release()
            }
        }
        // The factory returns the remembered view, so recomposition keeps the same player instead
        // of building a new one.
        AndroidView({ video }, Modifier.fillMaxSize())
    } else if (imgSrc != null) {
        Image(imgSrc, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else if (MelvaNiaTheme.splashSkin == "dsh-original-combo") {
        DshOceanBackground()
    }
    // Dim overlay over any wallpaper or the DSH background; wallpaperDim is a percentage.
    if (videoSrc != null || imgSrc != null || MelvaNiaTheme.splashSkin == "dsh-original-combo") {
        // A wallpaperDim of 40, for example, becomes alpha 0.4 over bgDark.
        Box(Modifier.fillMaxSize().background(MelvaNiaTheme.bgDark.copy(alpha = MelvaNiaTheme.wallpaperDim / 100f)))
    }
}

/**
 * Reads only the dimensions first, then doubles the sample size until the longer side is at most
 * 2048 pixels. For a 5000-pixel side, 5000 and 2500 exceed the limit, so sample becomes 4 and the
 * image decodes at about 1250 pixels. If the bounds can't be read the sizes are negative, sample
 * stays 1, and the second decode decides.
 */
private fun decodeWallpaper(file: File): ImageBitmap? {
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeFile(file.path, bounds)
    val source = maxOf(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while (source / sample > 2048) sample *= 2
    val options = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
    return android.graphics.BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
}

private fun wallpaperFile(context: Context) = File(context.filesDir, "wallpaper-image")

fun loadWallpaper(context: Context): ImageBitmap? {
    val file = wallpaperFile(context)
    return if (file.isFile) decodeWallpaper(file) else null
}

/**
 * Copying into a temp file and decoding that copy before the rename means a failed read or decode
 * leaves the previous wallpaper in place. Failures throw IllegalStateException from error or
 * check, and finally removes the temp file, which after a successful rename no longer exists.
 */
fun saveWallpaper(context: Context, uri: Uri): ImageBitmap? {
    val file = wallpaperFile(context)
    val temp = File(context.filesDir, "wallpaper-image.tmp")
    return try {
        val input = context.contentResolver.openInputStream(uri)
            ?: error("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247")
        input.use { source -> FileOutputStream(temp).use { source.copyTo(it) } }
        val bitmap = decodeWallpaper(temp) ?: error("\u65e0\u6cd5\u6253\u5f00\u8fd9\u5f20\u56fe\u7247")
        // only replace the stored wallpaper after decoding succeeds.
        check(temp.renameTo(file)) { "\u65e0\u6cd5\u4fdd\u5b58\u80cc\u666f\u56fe\u7247" }
        bitmap
    } finally { temp.delete() }
}

/**
 * Succeeds when no file exists; throws only when an existing file can't be deleted.
 */
fun clearWallpaper(context: Context) {
    val file = wallpaperFile(context)
    check(!file.exists() || file.delete()) { "\u65e0\u6cd5\u79fb\u9664\u80cc\u666f\u56fe\u7247" }
}
