package com.melvania.mobile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvania.mobile.MelvaNiaTheme as T
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 单篇短篇：下发创作 · 状态 · 成稿。
 *
 * 下发与连接进度共用 [DispatchPanel]。
 */
@Composable
private fun ShortDetail(
  s: ShortRow,
  hosts: List<JSONObject>,
  profiles: Map<String, JSONObject>,
  defaultHostWsId: String?,
  createdHere: Boolean,
  openAnnotation: (String) -> Unit,
  openReader: (annId: String, manuscript: String?, title: String) -> Unit,
  onRemove: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  val clipboard = LocalClipboardManager.current
  val ctx = LocalContext.current
  // The stored job id is looked up per short, so switching to another short reads its own saved
  // dispatch instead of keeping the previous id.
  var annId by remember(s.wsId) { mutableStateOf<String?>(Api.dispatchedJob(shortJobKey(s.wsId))) }
  // Keyed on the default host as well, so a new default resets the user's pick.
  var hostWsId by remember(s.wsId, defaultHostWsId) {
    mutableStateOf(
      when {
        // 本地创建的草稿直接用默认托管电脑。
        createdHere -> defaultHostWsId
        // A short whose own workspace is listed as a host is hosted by itself.
        hosts.any { it.optString("id") == s.wsId } -> s.wsId
        else -> defaultHostWsId
      }
    )
  }
  // Keyed on annId, so a new or cleared job starts with no stale status or progress.
  var reply by remember(s.wsId, annId) { mutableStateOf<JobStatus?>(null) }
  var liveProgress by remember(s.wsId, annId) { mutableStateOf<String?>(null) }
  var manuscript by remember(s.wsId) { mutableStateOf<String?>(null) }
  var error by remember(s.wsId) { mutableStateOf<String?>(null) }
  var loading by remember(s.wsId) { mutableStateOf(false) }
  // 还没有任务 id 时先进入查找状态。
  var findingJob by remember(s.wsId) { mutableStateOf(annId == null) }
  var findError by remember(s.wsId) { mutableStateOf<String?>(null) }
  var noJob by remember(s.wsId) { mutableStateOf(false) }
  var exportText by remember(s.wsId) { mutableStateOf("") }
  val exporter = rememberLauncherForActivityResult(
    ActivityResultContracts.CreateDocument("text/plain")
  ) { uri ->
    val target = uri ?: return@rememberLauncherForActivityResult
    scope.launch {
      runCatching {
        withContext(Dispatchers.IO) {
          // If no stream can be opened, nothing is written and no error is shown.
          ctx.contentResolver.openOutputStream(target)?.use { out ->
            out.write(exportText.toByteArray())
          }
        }
      }.onFailure { error = it.message }
    }
  }

  // 按 wsId 反查这本短篇已有的创作任务。
  fun findJob() {
    findingJob = true
    findError = null
    noJob = false
    scope.launch {
      val ann = fetchAnnotations(s.wsId, kind = WritingJobKind.SHORT)
      when {
        // A null result means the request failed and can be retried. A 404 or any other non-ok
        // code counts as "no job". An ok reply takes the first non-blank id, and annId stays null
        // if there is none.
        ann == null -> findError = "网络异常，无法查到这本短篇的创作任务。"
        ann.code == 404 -> noJob = true
        ann.ok -> {
          val root = runCatching { ann.json }.getOrNull()
          annId = root?.optJSONArray("annotations")?.let { rows ->
            (0 until rows.length()).firstNotNullOfOrNull { rows.optJSONObject(it)?.optString("id")?.ifBlank { null } }
          }
        }
        else -> noJob = true
      }
      // This is reached on every branch, so the finding state never sticks after a reply.
      findingJob = false
    }
  }

  suspend fun refresh() {
    // This does nothing without a job id. A failed fetch keeps the last reply.
    val id = annId ?: return
    Api.writingAnnotation(id).onSuccess { reply = it }
  }

  fun readManuscript() {
    loading = true
    error = null
    scope.launch {
      runCatching { Api.readShortManuscript(s.wsId) }
        .onSuccess { manuscript = it.orEmpty() }
        .onFailure { error = it.message }
      loading = false
    }
  }

  // toFile 为 true 时走文件导出，否则拷进剪贴板。
  fun copyOrExportSections(toFile: Boolean) {
    // Without a run marker in the reply, this returns before `loading` is set.
    val marker = WritingJobs.runMarker(reply?.reply) ?: return
    loading = true
    error = null
    scope.launch {
      runCatching { WritingJobs.readShortSections(s.wsId, marker) }
        .onSuccess { text ->
          if (toFile) {
            // The file picker's result arrives later in a separate callback, so the text is kept
            // in state and must be set before the launcher starts.
            exportText = text
            exporter.launch("${s.title}.txt")
          } else {
            clipboard.setText(AnnotatedString(text))
          }
        }
        .onFailure { error = it.message }
      loading = false
    }
  }

  LaunchedEffect(s.wsId) {
    if (annId == null) findJob()
  }
  LaunchedEffect(annId) { if (annId != null) refresh() }
  // 实时事件：更新进度文字并刷新状态。
  LaunchedEffect(annId) {
    val id = annId ?: return@LaunchedEffect
    // Collection lasts until annId changes. Events for other annotations are ignored.
    Realtime.events.collect { ev ->
      if (ev.annotationId == id) {
        ev.progress?.let { liveProgress = it }
        refresh()
      }
    }
  }
  val phase = reply?.phase
  // Progress text is cleared whenever the phase is not RUNNING, because it takes priority over
  // `r.label` and would otherwise outlive the run.
  LaunchedEffect(annId, phase) {
    if (phase != JobPhase.RUNNING) liveProgress = null
  }
  // 排队或运行中每 4 秒轮询一次。
  LaunchedEffect(annId, phase) {
    // The loop reads the phase captured when the effect started. A phase change restarts the
    // effect, so the loop ends by cancellation, not by its condition. The first refresh comes 4
    // seconds after entering QUEUED or RUNNING.
    while (annId != null && (phase == JobPhase.QUEUED || phase == JobPhase.RUNNING)) {
      delay(4000L)
      refresh()
    }
  }

  val currentAnnotation = annId
  Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (currentAnnotation == null) {
      when {
        findingJob -> Text("正在查找这本短篇的创作任务…", color = T.textMuted, fontSize = 11.5.sp)
        findError != null -> {
          Text(
            "查找创作任务失败：$findError",
            color = T.rose,
            fontSize = 11.5.sp,
          )
          TextButton(onClick = { findJob() }) { Text("重试") }
        }
        else -> {
          val active = hosts.firstOrNull { it.optString("id") == hostWsId }
          Text(
            if (createdHere) "还没有下发这本短篇。选择托管电脑后即可继续。"
            else "选择托管这本短篇的电脑，连接已有创作进度。",
            color = T.textMuted,
            fontSize = 11.5.sp,
          )
          Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            hosts
              .filter { host ->
                // 本地创建时不列出短篇自身所在的空间。
                !(createdHere && host.optString("id") == s.wsId)
              }
              .forEach { host ->
              val id = host.optString("id")
              val on = id == hostWsId
              Surface(
                modifier = Modifier.clickable { hostWsId = id },
                shape = RoundedCornerShape(50),
                color = if (on) T.primary else T.surfaceCard,
              ) {
                Text(
                  writingBookTitle(host, profiles),
                  Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                  color = if (on) Color.White else T.textPrimary,
                  fontSize = 12.sp,
                )
              }
            }
          }
          // This is null when no host is chosen or the chosen id is not in `hosts`.
          if (active == null) {
            Text("请先选择一个托管空间。", color = T.amber, fontSize = 11.5.sp)
          } else {
            val meta = s.meta
            DispatchPanel(
              wsId = hostWsId, job = shortJobKey(s.wsId),
              kind = WritingJobKind.SHORT,
              hostTitle = writingBookTitle(active, profiles),
              subject = "短篇《${s.title}》",
              isGenre = true,
              createLabel = if (createdHere) "交给电脑端开始写" else "连接创作进度",
              writeModel = meta.writeModel,
              requireUpdatedHost = createdHere,
              unsupportedMessage = {
                "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：" +
                "「请把电脑端青羽 更新到最新版本后，再从手机发起短篇」。"
              },
              spec = { _ ->
                WritingJobSpec.Short(
                  s.wsId,
                  if (s.title == "未命名短篇") meta.titleInput.orEmpty() else s.title,
                  meta.idea,
                  meta.targetWords,
                  meta.channelId,
                  meta.genreId,
                  meta.tagIds,
                  meta.channelName,
                  meta.genreName,
                  meta.genreHint,
                  meta.tagNames,
                  meta.taxonomyVersion,
                  meta.auditModel,
                  !createdHere,
                  meta.knowledgeOff,
                  meta.cloudModel,
                  meta.writeModel,
                )
              },
              showModelPicker = false,
              hasCloudModel = !meta.cloudModel.isNullOrBlank(),
              statusLabel = { shortStatusLabel(it) },
              autoOpen = false,
              onDispatched = { view -> if (view.annotationId != null) annId = view.annotationId },
              onOpen = openAnnotation,
            )
          }
        }
      }
    } else {
        val r = reply
        if (r == null) { Text("读取任务状态…", color = T.textMuted, fontSize = 11.5.sp) } else {
          // The label is chosen in this order: `shortStatusLabel`, then live progress, then the
          // reply's own label.
          Text(shortStatusLabel(r) ?: liveProgress ?: r.label, color = if (r.phase == JobPhase.FAILED) T.rose else T.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          // 只显示属于当前任务、且非空的回复。
          r.reply?.let { it -> WritingJobs.strip(it) }
            ?.takeIf { it.isNotBlank() && replyIsCurrent(r) }
            ?.let { MarkdownView(it) }
          ShortRunActions(
            s.wsId,
            DispatchView(
              currentAnnotation,
              r,
              { scope.launch { refresh() } },
            ),
            openReader,
          )
          // Resetting clears the stored job key and local state. The lookup effect is keyed on
          // wsId and does not rerun, and `findingJob` stays false, so the host picker shows next.
          if (r.phase == JobPhase.DONE || r.phase == JobPhase.FAILED) {
            TextButton(
              onClick = {
                Api.rememberDispatchedJob(shortJobKey(s.wsId), null)
                annId = null
                reply = null
              },
            ) { Text(if (createdHere) "重新开始" else "连接其他电脑") }
          }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      OutlinedButton(onClick = { readManuscript() }, enabled = !loading) { Text(if (loading) "读取中…" else "看成稿") }
      if (currentAnnotation != null) TextButton(onClick = { openAnnotation(currentAnnotation) }) { Text("查看批注") }
    }
    error?.let { Text(it, color = T.rose, fontSize = 11.5.sp) }
    manuscript?.let { m ->
      if (m.isBlank()) Text("成稿还没生成：电脑端写完、合并成稿后这里就能看到。", color = T.textMuted, fontSize = 11.5.sp)
      else {
        TextButton(onClick = { clipboard.setText(AnnotatedString(manuscript.orEmpty())) }) { Text("复制成稿") }
        MarkdownView(m)
      }
    }
    // The same marker decides both section export and whether removal is allowed.
    val marker = WritingJobs.runMarker(reply?.reply)
    // 任务已停下且回复里带有当前分节时，才提供分节复制与导出。
    if (reply?.phase != JobPhase.RUNNING && reply?.phase != JobPhase.QUEUED &&
      marker?.shortFolder != null && !marker.shortSections.isNullOrEmpty() &&
      reply?.let { replyIsCurrent(it) } == true
    ) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { copyOrExportSections(false) }, enabled = !loading) { Text("复制分节") }
        OutlinedButton(onClick = { copyOrExportSections(true) }, enabled = !loading) { Text("导出分节") }
      }
    }
    // 只有确已结束的任务，或本地新建且云端从未下发的短篇，才能移除。
    val canRemove = !findingJob && findError == null && (
      (currentAnnotation == null && createdHere && noJob) ||
        (reply?.phase == JobPhase.DONE && marker?.state == "done") ||
        (reply?.phase == JobPhase.WAITING && marker?.state == "failed")
      )
    // A finished job can be removed only when the phase and the marker's state agree, either DONE
    // with "done" or WAITING with "failed". A local draft can be removed only after the lookup
    // confirmed no job exists.
    if (canRemove) {
      TextButton(onClick = onRemove) { Text("移除") }
    } else if (!findingJob && findError == null && currentAnnotation == null && !createdHere) {
      Text("连接创作进度后，可以移除已结束的短篇。", color = T.textMuted, fontSize = 11.sp)
    }
  }
}
