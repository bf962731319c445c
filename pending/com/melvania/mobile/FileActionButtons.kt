/*
 * Draws the file screen's action buttons inside a FlowRow: a view button for previewable image
 * extensions, a save button and an open-externally button. Each button reads transferBusy for its
 * enabled flag, so a change to that state re-enables or disables all of them on the next
 * recomposition.
 */
package com.melvania.mobile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Action buttons shown in the file screen's FlowRow; all are disabled while a transfer runs.
private class FileActionButtons(
  private val ext: String,
  private val openImage: () -> Unit,
  private val saveFile: ManagedActivityResultLauncher<String, Uri?>,
  private val name: String,
  private val scope: CoroutineScope,
  private val context: Context,
  private val nodeId: String,
  private val size: MutableLongState,
  private val mime: String,
  private val transferBusy: MutableState<Boolean>,
) {
  /**
   * Declared as an invoke operator, so an instance can be called like a composable function inside
   * a FlowRow.
   */
  @Composable
  operator fun invoke(rowScope: FlowRowScope) {
    // The view button appears only when ext is in PREVIEW_IMAGES; other files show only the save
    // and open buttons.
    if (ext in PREVIEW_IMAGES) {
      OutlinedButton(
        onClick = openImage,
        enabled = !transferBusy.value,
        content = `ComposableSingletons$BinaryFileMobileKt`.INSTANCE.`getLambda_1$app_debug`(),
      )
    }
    // Starts saveFile with the file name as its input, and the result goes to the launcher's own
    // callback.
    OutlinedButton(
      onClick = { saveFile.launch(name) },
      enabled = !transferBusy.value,
      content = `ComposableSingletons$BinaryFileMobileKt`.INSTANCE.`getLambda_2$app_debug`(),
    )
    // Hands openExternal the scope, busy flag, context, MIME type, name, node id and size state.
    OutlinedButton(
      onClick = { openExternal(scope, transferBusy, context, mime, name, nodeId, size) },
      enabled = !transferBusy.value,
      content = `ComposableSingletons$BinaryFileMobileKt`.INSTANCE.`getLambda_3$app_debug`(),
    )
  }
}
