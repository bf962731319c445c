/*
 * Plays a uri as a muted, looping video on a TextureView. The MediaPlayer is created only once the
 * surface texture is available and is prepared asynchronously. The prepared flag gates
 * resumePlayback and pausePlayback, which the lifecycle observer may call before preparation
 * finishes. Surface destruction or an outside release frees the player and the surface, and errors
 * go to onError.
 */
package com.melvania.mobile

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.Lifecycle

// Muted, looping video wallpaper drawn on a TextureView and scaled to cover the view.
internal class WallpaperVideo(
    context: Context,
    private val uri: Uri,
    private val lifecycle: Lifecycle,
    private val onError: () -> Unit
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var prepared = false

    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val output = Surface(texture)
        surface = output
        val video = MediaPlayer()
        try {
            video.setSurface(output)
            video.setDataSource(context, uri)
            video.setOnPreparedListener {
                prepared = true
                it.isLooping = true
                it.setVolume(0f, 0f)
                // If the host isn't resumed yet, playback waits for the next resumePlayback from
                // the lifecycle observer.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) it.start()
            }
            video.setOnVideoSizeChangedListener { _, width, height ->
                videoWidth = width
                videoHeight = height
                updateScale()
            }
            // Returning true marks the error as handled, so MediaPlayer doesn't also call a
            // completion listener.
            video.setOnErrorListener { _, _, _ -> onError(); true }
            video.prepareAsync()
        } catch (e: Exception) {
            onError()
        }
        player = video
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = updateScale()
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    /**
     * TextureView stretches frames to fill the view, so one axis is scaled back up. With a
     * 1080x1920 view (aspect 0.5625) and a 1920x1080 video (1.778), scaleX becomes about 3.16 and
     * scaleY stays 1, which widens the picture from the center and crops its sides.
     */
    private fun updateScale() {
        if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0) return
        val viewAspect = width.toFloat() / height
        val videoAspect = videoWidth.toFloat() / videoHeight
        // scale the video from its center until the box is covered, then let overflow crop out instead of letterboxing.
        val scaleX = if (videoAspect > viewAspect) videoAspect / viewAspect else 1f
        val scaleY = if (videoAspect < viewAspect) viewAspect / videoAspect else 1f
        setTransform(Matrix().apply { setScale(scaleX, scaleY, width / 2f, height / 2f) })
    }

    fun resumePlayback() { if (prepared) player?.start() }
    fun pausePlayback() { if (prepared) player?.pause() }
    fun release() {
        prepared = false
        player?.release()
        player = null
        surface?.release()
        surface = null
    }
}
