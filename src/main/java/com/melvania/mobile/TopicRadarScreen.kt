/*
 * Runs the topic radar. The user edits a RadarInput, DispatchPanel sends it as a radar job to the
 * desktop side, and when the job finishes the result JSON file is read back and parsed into
 * candidate cards. Adopting a candidate copies its title and brief to the clipboard and opens the
 * book plan screen.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 改选题雷达输入：整份替换，并记下用户动过输入。 */
internal fun topicRadarChangeInput(input: MutableState<RadarInput>, inputTouched: MutableState<Boolean>, next: RadarInput) {
    input.value = next
    // This is set on every change and never goes back to false here.
    inputTouched.value = true
}

/** 雷达结果文件 → 候选（{"candidates":[…]} 或直接是数组）。 */
internal fun parseRadarCandidates(raw: String?): List<JSONObject> {
    // A null file reads as empty text and gives an empty list.
    val text = raw?.trim().orEmpty()
    val arr = when {
        text.startsWith("[") -> runCatching { JSONArray(text) }.getOrNull()
        // This handles the {"candidates":[…]} form. An object without that array, or text that
        // fails to parse in either branch, gives an empty list.
        text.startsWith("{") -> runCatching { JSONObject(text).optJSONArray("candidates") }.getOrNull()
        else -> null
    } ?: return emptyList()
    // Entries that are not objects are dropped.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/** 选题雷达：填输入，交给电脑端按输入出候选选题，读回结果文件逐条显示。 */
@Composable
fun TopicRadarScreen(wsId: String, wsName: String, nav: Nav) {
    // These are saveable, so the input and the touched flag survive recreation while the
    // candidates below do not.
    val input = rememberSaveable { mutableStateOf(RadarInput()) }
    val inputTouched = rememberSaveable { mutableStateOf(false) }
    // The path is fixed once per composition. The timestamp keeps runs apart, and the path is the
    // fallback when the finished job names no other.
    val resultPath = remember { "写作任务/选题雷达-${System.currentTimeMillis()}.json" }
    val candidates = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    PageScaffold("选题雷达 · $wsName", onBack = { nav.back() }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            GlassCard(pad = 0) { TopicRadarInputContent(input, inputTouched) }
            // buildPrompt returns only a notice asking the desktop side to change no files and to
            // reply that it must be updated. The job spec, carrying the input and result path,
            // comes from buildJob.
            DispatchPanel(
                wsId = wsId, jobKey = "$wsId:RADAR", kind = WritingJobKind.RADAR, bookTitle = wsName,
                jobTitle = "选题雷达", enabled = true, buttonLabel = "交给电脑端执行",
                buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后重新发起选题雷达。" },
                buildJob = { WritingJobSpec.Radar(input.value.toJson(), resultPath) },
                openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
                onFinished = { annId ->
                    scope.launch {
                        // The annotation body may name a different path. Any failure or null
                        // result falls back to resultPath.
                        val path = runCatching { io { WritingJobs.radarPath(Api.annotation(annId).optString("body")) } }.getOrNull() ?: resultPath
                        candidates.value = parseRadarCandidates(readWorkspaceText(wsId, path))
                        // A finished job with no readable candidates replaces any earlier list
                        // with an empty one and says so.
                        if (candidates.value.isEmpty()) Snack.show("还没有读到选题结果")
                    }
                },
            )
            candidates.value.forEach { c ->
                GlassCard(pad = 0) {
                    TopicRadarItemContent(c, onAdopt = { title, brief ->
                        // 采用：把选题带去规划页立项
                        clipboard.setText(AnnotatedString("《$title》\n$brief"))
                        Snack.show("已采用《$title》，选题已复制，可在规划里粘贴立项")
                        nav.go(Screen.BookPlan(wsId, wsName))
                    }, clipboard = clipboard)
                }
            }
            if (candidates.value.isEmpty()) Text("电脑端完成后，候选选题会显示在这里。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        }
    }
}
