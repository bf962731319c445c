/*
 * Renders the body of a book-cover dialog, with a preview of the current cover, PNG export, an
 * optional upload of a phone-only cover to the cloud book, the cover inputs, and a size choice. It
 * then hands a BookCover job to DispatchPanel. All state lives in MutableState holders passed in
 * by the caller, so edits made here are seen by the caller and by CoverDialogPreviewContent, which
 * gets the same holders. The refresh counter is bumped after a legacy sync, a finished job or a
 * manual update request, so whatever observes it can reload the cover.
 */
package com.melvania.mobile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the caller's state holders and callbacks so that invoke() can read and write them during
 * composition. The class keeps no state of its own, and inputsMatch is the only plain value, fixed
 * when the instance is built.
 */
internal class BookCoverDialogContent(
  private val localBookId: String?,
  private val cloudBookId: String?,
  private val currentBytes: MutableState<ByteArray?>,
  private val scope: CoroutineScope,
  private val cloudVersion: MutableState<String?>,
  private val notice: MutableState<String?>,
  private val refresh: MutableIntState,
  private val title: MutableState<String>,
  private val inputsEdited: MutableState<Boolean>,
  private val author: MutableState<String>,
  private val synopsis: MutableState<String>,
  private val wsId: String,
  private val wsName: String,
  private val size: MutableState<String>,
  private val previewAnnotation: MutableState<String?>,
  private val openAnnotation: (String) -> Unit,
  private val onDismiss: () -> Unit,
  private val currentImage: MutableState<ImageBitmap?>,
  private val export: ManagedActivityResultLauncher<String, Uri?>,
  private val legacyCloudCover: MutableState<Boolean>,
  private val syncingLegacy: MutableState<Boolean>,
  private val inputsMatch: Boolean,
  private val inputsError: MutableState<String?>,
  private val inputsRetry: MutableIntState,
  private val previewInputs: MutableState<WritingJobSpec.BookCover?>,
) {
  /**
   * As an operator, it lets an instance be called like a composable function, which is how
   * CoverDialogPreviewContent is used further down.
   */
  @Composable
  operator fun invoke() {
    // The height is capped at 720dp and the column scrolls vertically, so long synopses or
    // previews stay reachable inside the dialog.
    Column(
      Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text("制作书籍封面", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Text(
        "根据书名和简介生成插画，再排版书名与笔名。最终封面为 A4 竖版比例。",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp,
      )
      // 来源说明：书架封面只保存本机；云端书籍把封面存入其云空间，手机与电脑同步显示。
      // 两种情况下预览都暂存在所选电脑的空间中。
      if (localBookId != null) {
        Text(
          "封面保存在这台手机；生成时预览会暂存在所选电脑的空间中。",
          color = MelvaNiaTheme.textSecondary,
          fontSize = 12.sp,
        )
      }
      if (cloudBookId != null) {
        Text(
          "封面会保存到书籍的云空间，在手机和电脑上同步显示。预览暂存在所选电脑的空间中。",
          color = MelvaNiaTheme.textSecondary,
          fontSize = 12.sp,
        )
      }

      // This is the decoded ImageBitmap from currentImage, not currentBytes, and export is offered
      // only while such an image exists.
      val bytes = currentImage.value
      if (bytes != null) {
        Image(
          bitmap = bytes,
          contentDescription = "当前封面",
          modifier = Modifier.align(Alignment.CenterHorizontally).size(width = 140.dp, height = 198.dp),
          contentScale = ContentScale.Fit,
        )
        // The lambda reads title.value when clicked, so it uses the latest text without being
        // recreated. A title of "雨夜" suggests "雨夜-封面.png", and a blank title falls back to
        // "书籍-封面.png".
        val onPick = remember(export, title) {
          {
            val name = title.value.trim()
            export.launch(((name.ifBlank { "书籍" }) + "-封面.png"))
          }
        }
        TextButton(onClick = onPick) { Text("导出 PNG…") }
      }
      // 旧本地封面迁移：云书的本地封面可以同步到云空间。
      if (cloudBookId != null && legacyCloudCover.value) {
        Text(
          "这张旧封面只保存在本机，可以同步到云空间。",
          color = MelvaNiaTheme.textSecondary,
          fontSize = 12.sp,
        )
        // If no raw bytes are held, a click does nothing. Otherwise syncingLegacy is set before
        // the coroutine starts, so the button disables and shows the spinner right away.
        val onSync = remember(currentBytes, scope, cloudBookId, cloudVersion, notice, refresh) {
          {
            val syncBytes = currentBytes.value
            if (syncBytes != null) {
              syncingLegacy.value = true
              scope.launch { syncLegacyBookCover(cloudBookId, syncBytes, cloudVersion, notice, refresh, syncingLegacy) }
            }
          }
        }
        // The button stays disabled until a cloud version is known, because the upload is made
        // against that version.
        OutlinedButton(onClick = onSync, enabled = !syncingLegacy.value && cloudVersion.value != null) {
          if (syncingLegacy.value) {
            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
          } else {
            Text("同步到云空间")
          }
        }
      }
      OutlinedTextField(
        title.value,
        // 编辑后标记输入已改动
        {
          // Pasted text is cut to 60 characters, and any edit flags the inputs as changed.
          title.value = it.take(60)
          inputsEdited.value = true
        },
        label = { Text("书名") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
      )
      OutlinedTextField(
        author.value,
        {
          // The pen name is cut to 40 characters.
          author.value = it.take(40)
          inputsEdited.value = true
        },
        label = { Text("笔名") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
      )
      OutlinedTextField(
        synopsis.value,
        {
          // The synopsis is not truncated here; its 10 000-character limit is applied only through
          // DispatchPanel's enabled flag.
          synopsis.value = it
          inputsEdited.value = true
        },
        label = { Text("简介") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 3,
      )
      // 尺寸选项：1024x1536 竖版、1024x1792 长竖版、1024x1024 方图，"" 为服务默认。
      Text("生成尺寸", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // A chip is selected by exact string match, so the empty value stands for the service
        // default and is stored as-is in size.
        listOf("1024x1536" to "竖版", "1024x1792" to "长竖版", "1024x1024" to "方图", "" to "服务默认").forEach { (value, label) ->
          FilterChip(selected = size.value == value, onClick = { size.value = value }, label = { Text(label) })
        }
      }
      Text(
        "可选择云端图片助手或电脑上已连接的自有图片服务。书名和简介会发送给所选助手，笔名由电脑排版。云端助手消耗积分；选择长竖版或服务默认时，云端按竖版生成。最终封面保持 A4 比例。",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp,
      )
      val note = notice.value
      if (note != null) {
        Text(note, color = MelvaNiaTheme.amber, fontSize = 12.sp)
      }
      if (cloudBookId != null && cloudVersion.value == null) {
        // A version can be missing when a sync conflict has cleared it; bumping refresh asks for
        // the cover to be read again.
        TextButton(onClick = { refresh.intValue += 1 }) { Text("更新封面") }
      }
      // 派发 key：优先按本地书 id，其次按云书 id，否则只按工作空间区分。
      val coverFile = when {
        // Each book gets its own job key per workspace. For example, local id "a1" in workspace
        // "w" gives "book-cover:local:a1:w", and a local id wins even when a cloud id is also
        // present.
        localBookId != null -> "book-cover:local:$localBookId:$wsId"
        cloudBookId != null -> "book-cover:cloud:$cloudBookId:$wsId"
        else -> "book-cover:$wsId"
      }
      // Generation needs all three fields non-blank and a trimmed synopsis of at most 10 000
      // characters. A 10 001-character synopsis shows the length hint, and any other disabled case
      // shows the fill-in hint. The preview annotation is kept only while the job phase is WAITING
      // and is cleared otherwise. On finish, the change is marked under "local:<id>", else the
      // cloud id, else the workspace id.
      DispatchPanel(
        wsId = wsId,
        jobKey = coverFile,
        kind = WritingJobKind.BOOK_COVER,
        bookTitle = wsName,
        jobTitle = "制作封面",
        enabled = title.value.isNotBlank() && author.value.isNotBlank() && synopsis.value.isNotBlank() &&
          synopsis.value.trim().length <= 10_000,
        disabledHint = if (synopsis.value.trim().length > 10_000) "简介超过 10000 字，请缩短后生成" else "请填写书名、笔名和简介",
        buttonLabel = "生成封面",
        // 旧版电脑端不认识封面任务：只请它回复更新提示。
        buildPrompt = { newDesktopMessage() },
        buildJob = { selected ->
          // Size passes through as is, including the empty default.
          WritingJobSpec.BookCover(
            title = title.value.trim(),
            author = author.value.trim(),
            synopsis = synopsis.value.trim(),
            size = size.value,
            model = selected,
          )
        },
        onStatus = { job ->
          previewAnnotation.value = job.annotationId.takeIf { job.status?.phase == JobPhase.WAITING }
        },
        openAnnotation = openAnnotation,
        onFinished = { _ ->
          // 任务结束：刷新并标记这本书的封面有变动
          refresh.intValue += 1
          CoverChanges.mark(
            localBookId?.let { "local:$it" } ?: (cloudBookId ?: wsId),
          )
        },
        below = { view ->
          CoverDialogPreviewContent(
            wsId, localBookId, cloudBookId, inputsMatch, cloudVersion, refresh,
            inputsError, inputsRetry, previewInputs, title, author, synopsis,
          ).invoke(this, view)
        },
      )
      // Closing only calls onDismiss; any running job or sync is left to its own scope.
      TextButton(onClick = onDismiss) { Text("关闭") }
    }
  }
}

// Uploads a cover kept only on this phone into the cloud book, against the version last read.
private suspend fun syncLegacyBookCover(
  cloudBookId: String,
  bytes: ByteArray,
  cloudVersion: MutableState<String?>,
  notice: MutableState<String?>,
  refresh: MutableIntState,
  syncing: MutableState<Boolean>,
) {
  try {
    // The save receives the cloudVersion holder, so it works from the version last read.
    saveCloudBookCover(cloudBookId, bytes, cloudVersion)
    // Marking the cloud id lets other views of this book pick up the new cover.
    CoverChanges.mark(cloudBookId)
    notice.value = "旧封面已同步到云空间。"
  } catch (e: Exception) {
    // After a conflict the known version is stale; reading the cover again brings the new one.
    if (e is ApiException && e.code == "VERSION_CONFLICT") cloudVersion.value = null
    // Failures are reported in the notice line instead of being rethrown.
    notice.value = "同步失败：${friendlyError(e)}"
  }
  // These two steps run after both success and a caught exception, so the cover reloads and the
  // sync button becomes usable again.
  refresh.intValue += 1
  syncing.value = false
}
