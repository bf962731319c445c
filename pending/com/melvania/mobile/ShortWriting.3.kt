package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 短篇专用操作区。 */
@Composable
private fun ShortRunActions(
    shortWsId: String,
    v: DispatchView,
    openReader: (shortWsId: String, base: String, display: String?) -> Unit,
    showReply: Boolean = false,
) {
    // Nothing is rendered without a status and an annotation id.
    val status = v.status ?: return
    val annId = v.annotationId ?: return
    val scope = rememberCoroutineScope()
    // All of this state is keyed on annId, so switching to another annotation resets busy, the
    // note, errors and dialogs.
    var busy by remember(annId) { mutableStateOf(false) }
    var note by remember(annId) { mutableStateOf("") }
    val pickReply = status.reply
    // pickReply is also a key, so a new reply clears the picked candidate while the other
    // per-annotation state survives.
    var pickedCandidate by remember(annId, pickReply) { mutableStateOf<Int?>(null) }
    var rewriteSection by remember(annId) { mutableStateOf<ShortSection?>(null) }
    var operationError by remember(annId) { mutableStateOf<String?>(null) }
    var writerDesktop by remember(annId) { mutableStateOf<DesktopAgentState?>(null) }
    var showWriterPicker by remember(annId) { mutableStateOf(false) }

    fun chooseWriter() {
        if (busy) return
        scope.launch {
            busy = true
            val rawResult = withContext(Dispatchers.IO) {
                ShortWritingNative.detectWriterAssistants(shortWsId)
            }
            busy = false
            val root = runCatching { JSONObject(rawResult) }.getOrNull()
            // Unparseable JSON gives a null root and the fixed message. A blank "error" string
            // also falls back to it.
            if (root == null || root.optBoolean("ok", false).not()) {
                operationError = root?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "助手列表读取失败"
                return@launch
            }
            val parsed = root.toDesktopAgentState()
            // Stored even when there are no agents, so the picker state matches the last
            // detection.
            writerDesktop = parsed
            if (parsed.agents.isEmpty()) {
                operationError = "电脑端未找到可用写作助手"
                return@launch
            }
            showWriterPicker = true
        }
    }

    fun sendOperation(text: String) {
        if (busy) return
        scope.launch {
            busy = true
            // A stale error is cleared before each send. A failure without a message shows the
            // fixed text.
            operationError = null
            val rawResult = runCatching {
                withContext(Dispatchers.IO) {
                    MelvaNiaNative.sendAnnotationOperation(v.docKey, annId, text)
                }
            }
            busy = false
            rawResult.fold(
                onSuccess = { raw -> handleSendResult(raw, v.docKey, annId) },
                onFailure = { operationError = it.message ?: "发送失败" },
            )
        }
    }

    fun send(action: String) {
        if (busy) return
        // The five-argument send returns a message only on failure. A null result leaves
        // operationError untouched.
        send(scope, v, annId, note, action)?.let { operationError = it }
    }

    val actions = engineActions(status)
    val marker = WritingJobs.runMarker(status.reply)
    // With no engine actions and no run marker there is nothing to show.
    if (actions.isEmpty() && marker == null) return

    // 选题候选：review 且只剩 redo 可做时，从回复里解析编号候选。
    val seedChoosing = marker?.state == "review" && "confirm" !in actions && "redo" in actions
    val chooseCandidates = if (seedChoosing) {
        // Matches lines such as "## 2. 《Title》（note）" and gives (2, "Title", "note"). A number too
        // large for Int fails toIntOrNull and the line is dropped. For a repeated number only the
        // first line is kept, and the list is sorted by number.
        Regex("""(?m)^##\s+(\d+)\.\s*《(.+?)》（([^）]*)）""").findAll(pickReply.orEmpty())
            .mapNotNull { m -> m.groupValues[1].toIntOrNull()?.let { Triple(it, m.groupValues[2].trim(), m.groupValues[3].trim()) } }
            .distinctBy { it.first }.sortedBy { it.first }.toList()
    } else emptyList()

    val kbItems = remember(annId) { mutableStateOf<List<ShortKbItem>?>(null) }
    val kbTouched = remember(annId) { mutableStateOf(false) }
    val kbOff = remember(annId) { mutableStateOf(marker?.knowledgeOff == true) }
    val kbIds = remember(annId) { mutableStateOf<Set<String>>(emptySet()) }

    fun sendPick(n: Int, title: String) {
        // A blank title is sent as "(未命名)" so the command never has an empty name.
        val name = title.ifBlank { "(未命名)" }
        val off = kbOff.value
        val ids = kbIds.value
        // 动过勾选才把知识选择显式带上。
        val text = if (kbTouched.value) {
            val sel = if (off) "关" else ids.joinToString(",")
            "【短篇】选题 $n $name 知识 $sel"
        } else "【短篇】选题 $n $name"
        sendOperation(text)
    }

    // Keyed on annId and seedChoosing only, so a new marker with the same keys does not reload.
    // Leaving candidate choosing clears the list, which hides the knowledge panel.
    LaunchedEffect(annId, seedChoosing) {
        if (!seedChoosing) { kbItems.value = null; return@LaunchedEffect }
        try {
            var d: JSONObject? = null
            withContext(Dispatchers.IO) { d = loadShortKnowledge(shortWsId) }
            val arr = d?.optJSONArray("items") ?: JSONArray()
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries with no characters are skipped unless already selected. The cap of 20 is
                // applied after this filter.
                if (o.optInt("chars", 0) <= 0 && !o.optBoolean("selected")) return@mapNotNull null
                ShortKbItem(o.optString("entryId"), o.optString("title"),
                    o.optString("category"), o.optString("baseName"), o.optBoolean("selected"))
            }.take(20)
            // An empty list is stored as null, so the panel hides just as it does after a load
            // error.
            kbItems.value = list.takeIf { it.isNotEmpty() }
            // Checked after the load finishes, so ticks the user made while the list was loading
            // are not overwritten by the defaults below.
            if (kbTouched.value) return@LaunchedEffect
            kbOff.value = marker?.knowledgeOff == true
            // The default ticks come from marker.knowledgeIds when present. Otherwise they are the
            // entries the list marks as selected.
            kbIds.value = marker?.knowledgeIds?.toSet() ?: list.filter { it.selected }.map { it.id }.toSet()
        } catch (e: Exception) {
            kbItems.value = null
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        operationError?.let {
            Text(
                it,
                color = MelvaNiaTheme.rose,
                fontSize = 11.5.sp,
            )
        }
        // 助手分工只在等待/完成阶段显示。
        if ((status.phase == JobPhase.WAITING || status.phase == JobPhase.DONE) &&
            marker != null && replyIsCurrent(status, marker)
        ) {
            // Prefers the cloud model. Otherwise it uses the write model after its first '/', so
            // "a/b" gives "b". A value without '/' is used whole, because substringAfter returns
            // the original string when the delimiter is missing.
            val cloud = marker.shortCloudModel
                ?: marker.shortWriteModel?.substringAfter('/')
            Text(
                "写作助手：" + (cloud?.let { assistantDisplayText(it) } ?: "按助手分工"),
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = { chooseWriter() },
                    enabled = !busy,
                ) { Text("选云端助手", fontSize = 12.sp) }
                // "By role" is only offered when a write model is set and no cloud model overrides
                // it.
                if (marker.shortCloudModel == null && marker.shortWriteModel != null) {
                    TextButton(
                        onClick = { sendOperation("【短篇】写作助手 按分工") },
                        enabled = !busy,
                    ) { Text("按分工", fontSize = 12.sp) }
                }
            }
            Text(
                "选定后用于后续写作步骤；交叉审核仍使用单独指定的助手。",
                color = MelvaNiaTheme.textMuted,
                fontSize = 11.sp,
            )
        }
        if (showWriterPicker) {
            // Selection key for the picker: a cloud model "m" becomes "melvania-cloud-writer/m",
            // then the write model, then "__follow__" when neither is set.
            val currentWriter = marker?.shortCloudModel
                ?.let { "melvania-cloud-writer/$it" }
                ?: marker?.shortWriteModel
                ?: "__follow__"
            CloudAssistantPickerDialog(
                state = writerDesktop,
                selected = currentWriter,
                onSelect = { showWriterPicker = false; sendOperation("【短篇】写作助手 $it") },
                onDismiss = { showWriterPicker = false },
            )
        }
        // 回复正文只在 showReply 开启时显示。
        if (showReply && replyIsCurrent(status)) {
            status.reply
                ?.let { WritingJobs.strip(it) }
                ?.takeIf { it.isNotBlank() }
                ?.let { MarkdownView(it) }
        }
        // 运行进度条。
        if (marker != null && marker.total > 0 && replyIsCurrent(status, marker)) {
            // Shown only for a positive total; with zero items there is no bar.
            RunSegmentBar(marker.done, marker.total, running = marker.state == "running")
            Text(
                when (marker.state) {
                    "failed" -> "已中断 · 完成 ${marker.done} / ${marker.total} 项"
                    "paused" -> "已暂停 · 已完成 ${marker.done} / ${marker.total} 项"
                    "review" -> "等你确认 · 已完成 ${marker.done} / ${marker.total} 项"
                    "running" -> "进行中 · 已完成 ${marker.done} / ${marker.total} 项"
                    else -> "已完成 ${marker.done} / ${marker.total} 项"
                },
                color = MelvaNiaTheme.textSecondary,
                fontSize = 11.5.sp,
            )
        }

        // 选题候选：点卡片选定再确认。
        if (chooseCandidates.isNotEmpty()) {
            Text(
                "先选择候选，调整参考知识后确认。",
                color = MelvaNiaTheme.textMuted,
                fontSize = 11.5.sp,
            )
            for ((n, title, line) in chooseCandidates) {
                val sel = pickedCandidate == n
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) { pickedCandidate = n },
                    shape = RoundedCornerShape(12.dp),
                    color = MelvaNiaTheme.primary.copy(alpha = if (sel) 0.18f else 0.08f),
                    border = BorderStroke(
                        1.dp,
                        MelvaNiaTheme.primary.copy(alpha = if (sel) 1f else 0.45f),
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = MelvaNiaTheme.primary,
                        ) {
                            Box(
                                modifier = Modifier.size(width = 24.dp, height = 18.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("$n", color = Color.White, fontSize = 11.sp)
                            }
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                        ) {
                            Text(
                                "《$title》",
                                color = MelvaNiaTheme.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (line.isNotBlank()) {
                                Text(
                                    line,
                                    color = MelvaNiaTheme.textMuted,
                                    fontSize = 10.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MelvaNiaTheme.primary,
                        )
                    }
                }
            }
        }
        // 参考知识：仅选题候选界面展示（写创作卡带上的知识），整体开关 + 勾选。
        if (seedChoosing && kbItems.value == null && kbOff.value) {
            Text("参考知识已关闭。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
        }
        kbItems.value?.let { list ->
            if (!seedChoosing) return@let
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("写创作卡带上的参考知识", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // Restore uses the entries flagged selected in the list and ignores
                    // marker.knowledgeIds, so it can differ from the first default. Clearing
                    // kbTouched makes sendPick leave out the knowledge part again.
                    if (kbTouched.value) TextButton(
                        onClick = {
                            kbTouched.value = false
                            kbOff.value = false
                            kbIds.value = list.filter { it.selected }.map { it.id }.toSet()
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        modifier = Modifier.height(28.dp),
                    ) { Text("恢复默认", fontSize = 11.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (kbOff.value) Icons.Filled.CheckBoxOutlineBlank else Icons.Filled.CheckBox,
                        contentDescription = null,
                        tint = if (kbOff.value) MelvaNiaTheme.textMuted else MelvaNiaTheme.primary,
                        modifier = Modifier.size(15.dp),
                    )
                    // Counts the entries flagged selected by default, not the current ticks in
                    // kbIds.
                    val n = list.count { it.selected }
                    Text("写创作卡时带上勾选的知识（默认按这一步召回 $n 条）", color = MelvaNiaTheme.textMuted, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.weight(1f))
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = if (kbOff.value) MelvaNiaTheme.amber.copy(alpha = 0.14f) else MelvaNiaTheme.surfaceCard,
                        border = BorderStroke(1.dp, if (kbOff.value) MelvaNiaTheme.amber else MelvaNiaTheme.borderGlass),
                        modifier = Modifier.clickable { kbTouched.value = true; kbOff.value = !kbOff.value },
                    ) {
                        Text(
                            if (kbOff.value) "已整体关掉，点恢复" else "整体关掉",
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                            color = if (kbOff.value) MelvaNiaTheme.amber else MelvaNiaTheme.textSecondary,
                            fontSize = 10.5.sp,
                        )
                    }
                }
                if (!kbOff.value) {
                    list.forEach { k ->
                        val on2 = kbIds.value.contains(k.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    kbTouched.value = true
                                    val s = kbIds.value
                                    kbIds.value = if (on2) s - k.id else s + k.id
                                },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                if (on2) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                contentDescription = null,
                                tint = if (on2) MelvaNiaTheme.primary else MelvaNiaTheme.textMuted,
                                modifier = Modifier.size(15.dp),
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(0.dp),
                            ) {
                                Text(
                                    k.title,
                                    color = MelvaNiaTheme.textPrimary,
                                    fontSize = 11.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                val src = listOf(k.baseName, k.category).filter { it.isNotBlank() }.joinToString(" · ")
                                if (src.isNotBlank()) {
                                    Text(
                                        src,
                                        color = MelvaNiaTheme.textMuted,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                    Text("不动勾选 = 按默认召回挂载；确认选题时把勾选结果一起交给电脑端", color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp)
                }
            }
        }
        if (seedChoosing && chooseCandidates.isNotEmpty()) {
            // 确认选题：用选定的候选写创作卡。
            val chosen = chooseCandidates.firstOrNull { it.first == pickedCandidate }
            Button(
                onClick = {
                    chosen?.let { sendPick(it.first, it.second) }
                },
                enabled = !busy && chosen != null,
            ) { Text(if (chosen == null) "先选择一个候选" else "用《${chosen.second}》写创作卡") }
        }
        // 有 redo 动作时显示留言框。
        if ("redo" in actions) {
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(600) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("其它想法") },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(12.dp),
            )
        }
        // 备选书名：review 等待时可换书名。
        if (status.phase == JobPhase.WAITING && marker?.state == "review" &&
            marker.shortTitles != null
        ) {
            if (replyIsCurrent(status)) {
                Text("备选书名", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Titles are numbered from 1 in the command, so index 0 sends "换书名1".
                marker.shortTitles.forEachIndexed { i, t ->
                    TextButton(onClick = { sendOperation("【短篇】换书名${i + 1}") }, enabled = !busy) {
                        Text(t)
                    }
                }
            }
        }
        // 已写章节：每节可打开或重写。
        if ((status.phase == JobPhase.WAITING || status.phase == JobPhase.DONE) &&
            replyIsCurrent(status) && marker?.shortSections != null
        ) {
            // The header is skipped for an empty list, and the loop below then draws nothing.
            if (marker.shortSections.isNotEmpty()) {
                Text("已写章节", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            marker.shortSections.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("第 ${s.number} 节 · ${s.title}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    val folder = marker.shortFolder
                    // "Open" needs the run folder. The section title is passed as the display
                    // name.
                    if (folder != null) TextButton(
                        onClick = {
                            if (!busy) {
                                operationError = null
                                openReader(shortWsId, folder, s.title)
                            }
                        },
                        enabled = !busy,
                    ) { Text("打开", fontSize = 11.sp) }
                    TextButton(
                        onClick = { rewriteSection = s },
                        enabled = !busy,
                    ) { Text("重写", fontSize = 11.sp) }
                }
            }
            // Reassembling is only offered once the run state is "done".
            if (marker.state == "done") {
                OutlinedButton(
                    onClick = { sendOperation("【短篇】重新拼稿") },
                    enabled = !busy,
                ) { Text("重新拼稿", fontSize = 12.sp) }
            }
        }
        // 刷新进度。
        if ((status.phase == JobPhase.WAITING || status.phase == JobPhase.DONE) &&
            replyIsCurrent(status) && marker != null
        ) {
            TextButton(
                onClick = { sendOperation("【短篇】刷新进度") },
                enabled = !busy,
            ) { Text("刷新进度", fontSize = 12.sp) }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if ("confirm" in actions) {
                Button(onClick = { send("confirm") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("确认", fontSize = 12.sp) }
            }
            if ("redo" in actions) {
                OutlinedButton(onClick = { send("redo") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("重做", fontSize = 12.sp) }
            }
            if ("resume" in actions) {
                Button(onClick = { send("resume") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("继续", fontSize = 12.sp) }
            }
            if ("rerun" in actions) {
                OutlinedButton(onClick = { send("rerun") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("重新两次", fontSize = 12.sp) }
            }
            if ("discard" in actions) {
                OutlinedButton(onClick = { send("discard") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("废弃", fontSize = 12.sp) }
            }
            // Stop only appears for a queued or running agent task. A failed cancel is ignored:
            // busy is not set and no error is shown.
            status.agentTaskId?.let { taskId ->
                if (status.phase == JobPhase.QUEUED || status.phase == JobPhase.RUNNING) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                runCatching {
                                    MelvaNiaNative.cancelAgentTask(v.docKey, taskId)
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text("停止", fontSize = 12.sp) }
                }
            }
        }
    }
    // 重写单节前确认。
    rewriteSection?.let { s ->
        AlertDialog(
            onDismissRequest = { rewriteSection = null },
            confirmButton = {
                TextButton(onClick = { rewriteSection = null; sendOperation("【短篇】重写第${s.number}节") }) { Text("重写") }
            },
            dismissButton = { TextButton(onClick = { rewriteSection = null }) { Text("取消") } },
            title = { Text("重写第 ${s.number} 节？") },
            text = { Text("会重写「${s.title}」，然后重新自检、修订并合并成稿，可能产生助手费用。其他节不受影响。") },
        )
    }
}
