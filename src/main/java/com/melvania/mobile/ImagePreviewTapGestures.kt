/*
 * Installs a double-tap handler on a pointer input scope that rewrites the caller's shared scale
 * and offset states, so any zoom or pan tracked elsewhere sees the change.
 */
package com.melvania.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap toggles between fit (1x) and 2.5x and resets the offset. */
suspend fun PointerInputScope.imagePreviewTapGestures(scaleState: MutableFloatState, offsetState: MutableState<Offset>) {
                    // Any scale above 1f, such as a pinched 1.8f, drops back to 1f, while exactly
                    // 1f or less jumps to 2.5f.
                    detectTapGestures(onDoubleTap = {
                        scaleState.floatValue = if (scaleState.floatValue > 1f) 1f else 2.5f
                        offsetState.value = Offset.Zero
                    })
}
