/*
 * Renders a progress card for a desktop writing run in one workspace, driven by a JSON cockpit
 * snapshot whose "oneClick" object supplies mode, state, counters, the current chapter and the
 * step list. The snapshot starts from Api's cached copy and is refreshed by a 20-second polling
 * loop. While a chapter is being written or revised, a second 5-second loop resolves that
 * chapter's file through ChapterInference and reads its text. When the run reports a start time,
 * the card can expand a DispatchPanel that attaches to that run, and engineStatusLabel turns the
 * panel's job status into labels.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun BookWritingConsole(
    wsId: String,
    wsName: String,
    openAnnotation: (String) -> Unit,
    openEditor: (String, String) -> Unit,
) {
    // Seeded from the cached snapshot so the card can draw before the first poll. Cached text that
    // fails to parse becomes null instead of throwing, and keying on wsId resets it when the
    // workspace changes.
    var snapshot by remember(wsId) {
        mutableStateOf(Api.cachedCockpit(wsId)?.let {
            runCatching { JSONObject(it) }.getOrNull()
        })
    }
    var error by remember(wsId) { mutableStateOf<String?>(null) }
    // Poll the desktop cockpit snapshot every 20 seconds.
    LaunchedEffect(wsId) {
        while (true) {
            try {
                // A null read keeps the previous snapshot and error as they are; only a successful
                // read clears the error.
                CockpitReader.read(wsId, 0L)?.let { snapshot = JSONObject(it); error = null }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop stops when wsId changes or the card leaves
                // composition; the broad catch below would otherwise swallow it and keep polling.
                throw e
            } catch (e: Exception) {
                error = friendlyError(e)
            }
            delay(20_000)
        }
    }
    // Until a snapshot with a "oneClick" object exists, the composable returns and draws nothing,
    // including any polling error.
    val oneClick = snapshot?.optJSONObject("oneClick") ?: return
    val mode = oneClick.optString("mode", "oneclick")
    val state = oneClick.optString("state")
    // optLong yields 0 when the field is missing, and 0 is the value that hides the attach
    // controls further down.
    val attachStartedAt = oneClick.optLong("startedAt")
    // A missing or zero chapter becomes null, which turns off the live chapter text.
    val currentChapter = oneClick.optInt("currentChapter").takeIf { it > 0 }
    val currentKind = oneClick.optString("currentKind")
    val modeLabel = when (mode) {
        "batch" -> "按批连写"
        "backfill" -> "存量书接入"
        else -> "一键成书"
    }
    // Unknown states are shown as their raw string, and a missing state shows as empty.
    val stateLabel = when (state) {
        "running" -> "进行中"
        "paused" -> "已暂停"
        "review" -> "等你确认成长阶梯"
        "done" -> "已完成"
        else -> state
    }
    // Keying on attachStartedAt collapses both panels whenever a different run starts.
    var showControls by remember(wsId, attachStartedAt) { mutableStateOf(false) }
    var showSteps by remember(wsId, attachStartedAt) { mutableStateOf(false) }
    // These reset whenever the chapter or the kind of step changes, so the previous chapter's text
    // is not shown; the card then shows the waiting line until the first read completes.
    var liveProse by remember(wsId, attachStartedAt, currentChapter, currentKind) { mutableStateOf<String?>(null) }
    var liveError by remember(wsId, attachStartedAt, currentChapter, currentKind) { mutableStateOf<String?>(null) }
    var livePath by remember(wsId, attachStartedAt, currentChapter, currentKind) { mutableStateOf<String?>(null) }
    // While a chapter is being written or revised, poll its text every 5 seconds.
    LaunchedEffect(wsId, attachStartedAt, state, currentChapter, currentKind) {
        while (true) {
            if (state == "running" && currentChapter != null && currentKind in setOf("ch-write", "ch-revise")) {
                try {
                    // The chapter scan runs on the IO dispatcher; a null path means the chapter
                    // has no file yet.
                    val path = withContext(Dispatchers.IO) { chapterTextPath(wsId, currentChapter) }
                    livePath = path
                    // With no path, liveProse becomes null and the waiting line is shown.
                    liveProse = path?.let { readWorkspaceText(wsId, it) }
                    liveError = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    liveError = friendlyError(e)
                }
                delay(5_000)
            } else break
        }
    }
    Surface(shape = RoundedCornerShape(14.dp), color = MelvaNiaTheme.surfaceCard, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("写作控制台 · $modeLabel", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
            Text("$stateLabel · ${oneClick.optInt("done")} / ${oneClick.optInt("total")} 项", color = MelvaNiaTheme.primary, fontSize = 13.sp)
            // The current step is hidden once the run is done.
            oneClick.optNullableString("current")?.takeIf { state != "done" }?.let { Text("当前：${it.assistantDisplayText()}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
            oneClick.optNullableString("pause")?.let { Text(it.assistantDisplayText(), color = MelvaNiaTheme.amber, fontSize = 12.sp) }
            val generatedAt = snapshot?.optString("generatedAt").orEmpty()
            if (generatedAt.isNotBlank()) Text("电脑快照 ${agoText(generatedAt, System.currentTimeMillis())}", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            error?.let { Text("暂时无法更新进度：$it", color = MelvaNiaTheme.amber, fontSize = 12.sp) }
            if (state == "running" && currentChapter != null && currentKind in setOf("ch-write", "ch-revise")) {
                Text("正在写第 $currentChapter 章", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                liveError?.let { Text("暂时读不到正文：$it", color = MelvaNiaTheme.amber, fontSize = 12.sp) }
                if (liveProse == null) Text("等待正文写入…", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                else {
                    // Counts non-whitespace characters, so "ab c\n" gives 3. This suits text
                    // without spaces between words.
                    val count = liveProse?.count { !it.isWhitespace() } ?: 0
                    Text("$count 字 · 正文末尾", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    // Only the last 600 characters are shown, so the view follows the end of the
                    // text as it grows.
                    Text(liveProse.orEmpty().takeLast(600), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                }
            }
            val jobs = oneClick.optJSONArray("jobs")
            if (jobs != null) {
                TextButton(onClick = { showSteps = !showSteps }) {
                    Text(if (showSteps) "收起步骤" else "查看步骤")
                }
                if (showSteps) {
                    for (index in 0 until jobs.length()) {
                        // Entries that are not JSON objects are skipped, not shown as blank steps.
                        val job = jobs.optJSONObject(index) ?: continue
                        val status = job.optString("status")
                        // Any status other than the three listed, including a missing one, gets
                        // the empty circle.
                        val marker = when (status) { "done" -> "✓"; "running" -> "●"; "skipped" -> "−"; else -> "○" }
                        Text("$marker  ${job.optString("title").assistantDisplayText()}", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp)
                        job.optNullableString("note")?.let { Text(it.assistantDisplayText(), color = MelvaNiaTheme.textMuted, fontSize = 11.sp) }
                        val skills = job.optJSONArray("skills")
                        // Skills are joined with the Chinese enumeration comma, for example
                        // "带上：A、B".
                        if (skills != null && skills.length() > 0) Text("带上：${(0 until skills.length()).joinToString("、") { skills.optString(it).assistantDisplayText() }}", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    }
                }
            } else {
                Text("步骤未包含在当前快照中，可连接查看当前进度。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            }

            if (attachStartedAt > 0) {
                OutlinedButton(onClick = { showControls = !showControls }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (showControls) "收起控制" else "控制进度或继续")
                }
                if (showControls) {
                    // The job key is unique per run: wsId "w1" with start time 1700 gives
                    // "w1:ONECLICK_ATTACH:1700".
                    val attachId = "$wsId:ONECLICK_ATTACH:$attachStartedAt"
                    val attachedJobKind = when (mode) {
                        "batch" -> WritingJobKind.BATCH
                        "backfill" -> WritingJobKind.BACKFILL
                        else -> WritingJobKind.ONECLICK
                    }
                    // The prompt tells the assistant not to change any files and only to reply
                    // asking the user to update the desktop client. The actual request is carried
                    // by the OneClickAttach job built from the mode and start time.
                    DispatchPanel(
                        wsId = wsId,
                        jobKey = attachId,
                        kind = attachedJobKind,
                        bookTitle = wsName,
                        jobTitle = "连接已有写作进度",
                        enabled = true,
                        buttonLabel = "连接托管电脑",
                        buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后再连接已有写作进度。" },
                        buildJob = { WritingJobSpec.OneClickAttach(mode, attachStartedAt) },
                        statusLabel = { engineStatusLabel(it) },
                        openAnnotation = openAnnotation,
                    ) { _ ->
                        Text("连接这次已有进度，可暂停、继续或处理确认。连接占用一条批注；继续写作时按原来的助手分工执行。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                        // livePath is set only by the live-text loop, so the open button appears
                        // only after a chapter file has been found.
                        livePath?.let { path ->
                            TextButton(onClick = { openEditor(wsId, path) }) {
                                Text(if (mode == "backfill") "打开书稿" else "打开正文")
                            }
                        }
                    }
                }
            } else {
                Text("更新电脑端后，可在这里连接并操作这次进度。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            }
        }
    }
}

/** 书稿里第 [chapter] 章正文的路径；还没有这一章时为 null。 */
private suspend fun chapterTextPath(wsId: String, chapter: Int): String? = ChapterInference.scan(wsId, true)[chapter]

/** 一键成书 / 按批连写的连接状态：按进度标记说明卡在哪一步。 */
private fun engineStatusLabel(st: JobStatus): String {
    // The run marker is parsed from the job's reply. A null marker sends every case to the job's
    // own label.
    val run = WritingJobs.runMarker(st.reply)
    return when {
        // The phase and the marker state must both match. For example, a WAITING job whose marker
        // says "running" falls through to st.label.
        st.phase == JobPhase.WAITING && run?.state == "review" -> "等你确认成长阶梯"
        st.phase == JobPhase.WAITING && run?.state == "paused" -> "已暂停，等你决定"
        st.phase == JobPhase.DONE && run?.state == "done" -> "已完成"
        else -> st.label
    }
}
