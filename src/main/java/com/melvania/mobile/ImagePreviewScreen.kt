/*
 * Shows one image node full screen: a LaunchedEffect keyed on nodeId runs imagePreviewLoadBitmap
 * inside io, and that helper fills the bitmap state itself, while any exception becomes a friendly
 * message in the error state. Pinch gestures and imagePreviewTapGestures share the same scale and
 * offset states, which the graphics layer reads on every recomposition. A spinner shows until
 * either the bitmap or the error is set.
 */
package com.melvania.mobile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext

/** 图片预览：下载解码后显示，双指缩放拖动，双击在适配与 2.5 倍之间切换。 */
@Composable
fun ImagePreviewScreen(nodeId: String, name: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Every state is keyed on nodeId, so opening another node resets the image, error, zoom and
    // pan instead of carrying over the previous image's state.
    val bitmap = remember(nodeId) { mutableStateOf<Bitmap?>(null) }
    val error = remember(nodeId) { mutableStateOf<String?>(null) }
    val scale = remember(nodeId) { mutableFloatStateOf(1f) }
    val offset = remember(nodeId) { mutableStateOf(Offset.Zero) }
    LaunchedEffect(nodeId) {
        // The load's result is not returned here; only a failure is recorded, and the bitmap state
        // stays null in that case.
        try { io { imagePreviewLoadBitmap(nodeId, context, bitmap) } } catch (e: Exception) { error.value = friendlyError(e) }
    }
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        offset.value += pan
    }
    PageScaffold(name, onBack) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val bmp = bitmap.value
            // A loaded bitmap takes priority over an error, and an error takes priority over the
            // spinner.
            when {
                // pointerInput and transformable sit before graphicsLayer, so they receive touches
                // in the unscaled layout coordinates rather than in the zoomed image's
                // coordinates.
                bmp != null -> Image(
                    bmp.asImageBitmap(), name,
                    Modifier.fillMaxSize()
                        .pointerInput(nodeId) { imagePreviewTapGestures(scale, offset) }
                        .transformable(transform)
                        .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue,
                            translationX = offset.value.x, translationY = offset.value.y),
                )
                error.value != null -> Text("图片加载失败：${error.value}", color = MelvaNiaTheme.rose)
                else -> CircularProgressIndicator()
            }
        }
    }
}
