/*
 * Lays out a chapter workbench's buttons and option dialogs, driven by the JSON in the desktop's
 * last reply. chapterWorkbenchData parses that reply, and the open dialog is a string held in
 * state. Each confirmed dialog hands its options to send, which adds the chapter number, posts
 * through sendChapterReply and refreshes the dispatch view. Buttons that need the parsed data stay
 * disabled until both an annotation id and data exist.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 本章工作台的操作。数据取自电脑端最后一条「【逐章写作】{…}」回复；
 * 修改通过 sendChapterReply 以同样格式回给电脑端。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChapterWorkbenchControls(
    wsId: String,
    chapter: Int,
    view: DispatchView,
    openChapter: (String, String) -> Unit,
    openEditor: (String, String) -> Unit,
    openAnnotation: (String) -> Unit,
    openSettlement: (Int) -> Unit,
    onNext: () -> Unit,
    initialAction: String?,
    planningRevision: Int,
) {
    val scope = rememberCoroutineScope()
    // Keyed on workspace and chapter, so switching chapters clears the error and resets the dialog
    // to initialAction.
    val error = remember(wsId, chapter) { mutableStateOf("") }
    val dialog = remember(wsId, chapter) { mutableStateOf(initialAction) }
    // Parsed again when the reply text changes or planningRevision is bumped.
    val data = remember(view.status?.reply, planningRevision) { chapterWorkbenchData(view.status?.reply) }
    val annId = view.annotationId
    val ready = annId != null && data != null
    fun send(action: JSONObject) {
        // Without an annotation id there is nowhere to reply, so send does nothing.
        val id = annId ?: return
        scope.launch {
            // put changes the passed object in place, adding the chapter number before it is sent.
            // On success the error is cleared and the view refreshed.
            try { io { sendChapterReply(id, action.put("chapter", chapter)) }; error.value = ""; view.refresh() }
            catch (e: Exception) { error.value = "发送失败：${friendlyError(e)}" }
        }
    }
    // Opened from the editor's 助手 with audit or revise: that action goes to the desktop once the workbench is ready.
    LaunchedEffect(ready) {
        // Only audit and revise are sent automatically; an initial planning, materials or routes
        // value just opens that dialog. Clearing the value stops the action from being sent twice
        // if ready changes again.
        if (ready && dialog.value in setOf("audit", "revise")) { send(JSONObject().put("action", dialog.value)); dialog.value = null }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // 打开正文, 本章结算 and 下一章 work without workbench data. Only the three option buttons wait for
        // ready.
        TextButton(onClick = { scope.launch { openChapterText(wsId, chapter, openChapter, error) } }) { Text("打开正文") }
        // The 本章规划 button appears only when the data carries a non-null planPath.
        data?.optNullableString("planPath")?.let { path ->
            TextButton(onClick = { scope.launch { openChapterFromPath(wsId, path, openChapter, error) } }) { Text("本章规划") }
        }
        TextButton(onClick = { dialog.value = "planning" }, enabled = ready) { Text("规划选项") }
        TextButton(onClick = { dialog.value = "materials" }, enabled = ready) { Text("写作材料") }
        TextButton(onClick = { dialog.value = "routes" }, enabled = ready) { Text("助手分工") }
        TextButton(onClick = { openSettlement(chapter) }) { Text("本章结算") }
        TextButton(onClick = onNext) { Text("下一章") }
    }
    if (annId == null) Text("打开本章工作台后，可在这里调整写作材料与助手分工。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
    if (error.value.isNotBlank()) Text(error.value, color = MelvaNiaTheme.amber, fontSize = 12.sp)
    // The materials and planning dialogs close after sending, while the routes dialog stays open
    // after each route it sends.
    when (dialog.value) {
        "materials" -> ChapterMaterialOptionsDialog(data ?: JSONObject(), ready, { dialog.value = null }) {
            send(JSONObject().put("action", "materials").put("options", it)); dialog.value = null
        }
        "planning" -> ChapterPlanningOptionsDialog(data ?: JSONObject(), ready, { dialog.value = null }) {
            send(JSONObject().put("action", "planning").put("options", it)); dialog.value = null
        }
        "routes" -> ChapterRoutesDialog(data?.optJSONObject("routes"), ready, { dialog.value = null }) { stage, routeScope, route ->
            send(JSONObject().put("action", "route").put("stage", stage).put("scope", routeScope).put("route", route))
        }
    }
}

/** 电脑端最后一条【逐章写作】回复里的工作台数据；没有或解析不了为 null。 */
internal fun chapterWorkbenchData(reply: String?): JSONObject? {
    // substringAfterLast takes the text after the last marker and yields an empty string when
    // there is no marker. So a reply such as x【逐章写作】{"a":1} gives {"a":1}, and a reply without the
    // marker gives null.
    val raw = reply?.substringAfterLast("【逐章写作】", "")?.trim().orEmpty()
    // Text that is not a valid JSON object also gives null instead of throwing.
    return if (raw.isEmpty()) null else runCatching { JSONObject(raw) }.getOrNull()
}

/** 工作台里的小对话框：标题 + 可滚动内容。 */
@Composable
fun ChapterSectionDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // Content taller than 720dp scrolls inside the dialog.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(title, color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }
}
