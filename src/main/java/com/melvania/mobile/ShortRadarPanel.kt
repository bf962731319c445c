/*
 * Renders a short-story topic radar: the user picks a channel, genre, emotion, target length,
 * reader, things to avoid, existing material, web permission and candidate count, then picks a
 * host workspace. DispatchPanel sends these as a SHORT_RADAR job spec. When the job finishes,
 * readResult loads the JSON result file from that workspace into state the panel holds.
 * ShortRadarResult then lists the candidates, each with a button that passes a ShortRadarAdoption
 * to the caller. A loaded result is shown only while its stored job id matches the job
 * DispatchPanel reports as done.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Non-blank string entries of the array stored under the key; empty when the key is missing.
private fun JSONObject.radarStrings(key: String): List<String> {
    // optJSONArray yields null for a missing key or a non-array value, and both cases return an
    // empty list.
    val rows = optJSONArray(key) ?: return emptyList()
    // Order is kept and blank entries are dropped, so ["a", "", " "] gives ["a"].
    return (0 until rows.length()).mapNotNull { rows.optString(it).takeIf { s -> s.isNotBlank() } }
}

/**
 * Holds the form state itself, but the chosen host is owned by the caller through hostWsId and
 * onHostChange.
 */
@Composable
public fun ShortRadarPanel(
    tax: ShortTaxonomy?,
    hosts: List<JSONObject>,
    profiles: Map<String, JSONObject>,
    hostWsId: String,
    onHostChange: (String) -> Unit,
    openAnnotation: (String) -> Unit,
    onAdopt: (ShortRadarAdoption) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Form fields use rememberSaveable and so survive configuration changes. Defaults are channel
    // "general", 8000 words and 5 candidates.
    val channelId = rememberSaveable { mutableStateOf("general") }
    val genreId = rememberSaveable { mutableStateOf("") }
    val emotion = rememberSaveable { mutableStateOf("") }
    val words = rememberSaveable { mutableIntStateOf(8000) }
    val reader = rememberSaveable { mutableStateOf("") }
    val avoid = rememberSaveable { mutableStateOf("") }
    val material = rememberSaveable { mutableStateOf("") }
    val allowWeb = rememberSaveable { mutableStateOf(false) }
    val count = rememberSaveable { mutableIntStateOf(5) }
    // These four states use plain remember and reset when the panel is recreated. In that case the
    // "读取选题结果" button re-reads the result file.
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val resultId = remember { mutableStateOf<String?>(null) }
    val reading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Falls back to the first channel when the saved id is not in the taxonomy. It is null when
    // tax is null or has no channels, and that disables dispatch.
    val channel = tax?.channels?.let { chs -> chs.firstOrNull { ch -> ch.id == channelId.value } ?: chs.firstOrNull() }
    // Only genres that list the resolved channel's id are offered. With no taxonomy the list is
    // empty.
    val genres = tax?.genres?.filter { g -> g.channels.contains(channel?.id) } ?: emptyList()
    // A genreId that is not among this channel's genres resolves to null, so it acts as "不限" and
    // is sent as "".
    val selectedGenre = genres.firstOrNull { g -> g.id == genreId.value }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("短篇选题雷达", color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("按频道、题材和情绪寻找可开写的短篇。选题与评分仅供参考，由你选择。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            if (tax == null) Text("短篇类目暂时读不到，请刷新页面后再发起。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
            Text("频道", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Picking a channel clears the genre, because genres are scoped to a channel.
                tax?.channels?.forEach { ch ->
                    FilterChip(selected = ch.id == channel?.id, onClick = {
                        channelId.value = ch.id
                        genreId.value = ""
                    }, label = { Text(ch.name) })
                }
            }
            Text("题材", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilterChip(selected = selectedGenre == null, onClick = { genreId.value = "" }, label = { Text("不限") })
                genres.forEach { g ->
                    FilterChip(selected = selectedGenre?.id == g.id, onClick = { genreId.value = g.id }, label = { Text(g.name) })
                }
            }
            Text("想要的情绪", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping the selected emotion again clears it, so at most one emotion is chosen.
                listOf("憋屈后的翻盘", "后怕", "被看见", "终于放下", "暖到心里", "爽").forEach { em ->
                    FilterChip(selected = emotion.value == em, onClick = { emotion.value = if (emotion.value == em) "" else em }, label = { Text(em) })
                }
            }
            Text("目标字数", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf(6000, 8000, 12000, 20000).forEach { w ->
                    FilterChip(selected = words.intValue == w, onClick = { words.intValue = w }, label = { Text("$w 字") })
                }
            }
            // take() caps each field as it is typed: 120 characters for the reader, 200 for things
            // to avoid, 12000 for material.
            OutlinedTextField(
                value = reader.value,
                onValueChange = { reader.value = it.take(120) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("读者画像") },
                singleLine = true
            )
            OutlinedTextField(
                value = avoid.value,
                onValueChange = { avoid.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("想避开") },
                singleLine = true
            )
            OutlinedTextField(
                value = material.value,
                onValueChange = { material.value = it.take(12000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("已有材料") },
                minLines = 3,
                maxLines = 6
            )
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = allowWeb.value, onCheckedChange = { allowWeb.value = it })
                Text("允许助手联网查公开榜单；没有联网工具时会说明。", modifier = Modifier.padding(top = 14.dp), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            }
            Text("候选数量", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf(3, 5, 8).forEach { n ->
                    FilterChip(selected = count.intValue == n, onClick = { count.intValue = n }, label = { Text("$n 个") })
                }
            }
            Text("发起用的托管电脑", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A host without an "id" gives "", and picking it passes "" to onHostChange, which
                // hides DispatchPanel below.
                hosts.forEach { h ->
                    val id = h.optString("id")
                    FilterChip(selected = hostWsId == id, onClick = { onHostChange(id) }, label = { Text(writingBookTitle(h, profiles)) })
                }
            }
            // Dispatch appears only once a host workspace is chosen.
            if (hostWsId.isNotBlank()) {
                // The job key combines the workspace id with SHORT_RADAR. buildPrompt only returns
                // a message asking for a newer desktop client, and buildJob carries the actual
                // parameters. A missing channel or genre is sent as "".
                DispatchPanel(
                    wsId = hostWsId,
                    jobKey = hostWsId + ":SHORT_RADAR",
                    kind = WritingJobKind.SHORT_RADAR,
                    bookTitle = hosts.firstOrNull { h -> h.optString("id") == hostWsId }?.let { h -> writingBookTitle(h, profiles) } ?: "托管空间",
                    jobTitle = "短篇选题调研",
                    enabled = channel != null,
                    disabledHint = null,
                    buttonLabel = "开始找选题",
                    buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后再从手机发起短篇选题雷达。" },
                    buildJob = { _ -> WritingJobSpec.ShortRadar(JSONObject().put("channelId", channel?.id ?: "").put("genreId", selectedGenre?.id ?: "").put("emotion", emotion.value).put("targetWords", words.intValue).put("reader", reader.value).put("avoid", avoid.value).put("material", material.value).put("allowWeb", allowWeb.value).put("count", count.intValue)) },
                    openAnnotation = openAnnotation,
                    onFinished = { id -> readResult(scope, reading, error, hostWsId, result, resultId, id) },
                    below = { v ->
                        val jobId = v.annotationId
                        if (jobId != null && v.status?.phase == JobPhase.DONE) {
                        // Read errors are shown only inside the finished job's area.
                        error.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
                        val shown = result.value
                        // A result loaded for an earlier job is not shown against a newer job id;
                        // the read button appears instead.
                        if (shown != null && resultId.value == jobId) {
                            ShortRadarResult(shown, onAdopt)
                        } else {
                            Button(
                                onClick = { readResult(scope, reading, error, hostWsId, result, resultId, jobId) },
                                enabled = !reading.value
                            ) {
                                Text(if (reading.value) "读取中…" else "读取选题结果")
                            }
                        }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Called both by onFinished and by the manual button, so it must tolerate repeated calls.
 */
private fun readResult(
    scope: CoroutineScope,
    reading: MutableState<Boolean>,
    error: MutableState<String?>,
    hostWsId: String,
    result: MutableState<JSONObject?>,
    resultId: MutableState<String?>,
    id: String
) {
    // Guard that keeps a second read from starting while one is in flight.
    if (reading.value) return
    reading.value = true
    error.value = null
    scope.launch {
        try {
            // A missing file is turned into an exception, so it reaches the same error path as a
            // parse failure.
            val t = readWorkspaceText(hostWsId, "写作任务/短篇雷达-$id.json") ?: throw IllegalStateException("还没有读到结果，请稍后重试。")
            result.value = JSONObject(t)
            // resultId is set after result, and only on success, so a failed read keeps the
            // previous pairing.
            resultId.value = id
        } catch (e: Exception) {
            error.value = "读取短篇选题失败：" + friendlyError(e)
        }
        // Reached after either the success or the catch branch, which re-enables the read button.
        reading.value = false
    }
}

@Composable
private fun ShortRadarResult(result: JSONObject, onAdopt: (ShortRadarAdoption) -> Unit) {
    // The taxonomy comes from the result itself, not from the panel's tax. When it is absent,
    // every adopt button is disabled.
    val tax = parseShortTaxonomy(result.optJSONObject("taxonomy"))
    // An empty fallback object makes optInt return its 8000 default and optString return "".
    val input = result.optJSONObject("input") ?: JSONObject()
    val candidates = result.optJSONArray("candidates") ?: JSONArray()
    // The header counts all array entries, including non-object entries that the loop skips.
    Text("${candidates.length()} 个候选 · 按重算总分排序", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
    result.radarStrings("warnings").forEach { w -> Text(w, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    for (ci in 0 until candidates.length()) {
        val c = candidates.optJSONObject(ci) ?: continue
        val s = c.optJSONObject("scores") ?: JSONObject()
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // A missing score makes optDouble return NaN, which is printed as "NaN".
                Text("《${c.optString("title")}》 · 总分 ${s.optDouble("total")}", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                c.radarStrings("titleCandidates").takeIf { it.isNotEmpty() }?.let { titles -> Text("备选：" + titles.joinToString(" / "), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
                Text(c.optString("logline"), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                // Single-string fields appear only when they are non-blank.
                listOf("emotion" to "情绪", "hook" to "开篇", "twist" to "反转").forEach { (k, label) -> c.optString(k).takeIf { it.isNotBlank() }?.let { Text("$label：$it", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) } }
                // List fields are joined with "；" and omitted when empty.
                listOf("seedClues" to "埋线", "sectionBeats" to "节拍", "intro" to "简介", "risks" to "风险").forEach { (k, label) -> c.radarStrings(k).takeIf { it.isNotEmpty() }?.let { Text("$label：" + it.joinToString("；"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) } }
                Text("需求 ${s.optDouble("demand")} · 竞争 ${s.optDouble("competition")}（越低越好） · 差异 ${s.optDouble("differentiation")} · 匹配 ${s.optDouble("fit")} · 点击 ${s.optDouble("click")}", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                c.radarStrings("warnings").forEach { w -> Text(w, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
                Button(
                    onClick = {
                        tax?.let { t ->
                            val g = t.genres.firstOrNull { gg -> gg.id == c.optString("genreId") }
                            onAdopt(
                                ShortRadarAdoption(
                                    title = c.optString("title"),
                                    idea = c.optString("idea"),
                                    targetWords = input.optInt("targetWords", 8000),
                                    channelId = input.optString("channelId"),
                                    genreId = g?.id ?: input.optString("genreId"),
                                    tagIds = c.radarStrings("tagIds").filter { id -> t.tags.any { tag -> tag.id == id } }.take(3),
                                    taxonomy = t
                                )
                            )
                        }
                    },
                    enabled = tax != null,
                    content = { Text("用这个候选填入发起区") }
                )
            }
        }
    }
    val signals = result.optJSONArray("signals") ?: JSONArray()
    // The evidence section is shown only when there are signals or honesty notes.
    if (signals.length() > 0 || result.radarStrings("honesty").isNotEmpty()) {
        Text("依据与边界", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
        for (si in 0 until signals.length()) {
            val s = signals.optJSONObject(si) ?: continue
            // A blank source or confidence is shown as "未写" so that every signal line has both
            // labels.
            Text("${s.optString("trend")}：${s.optString("evidence")}\n来源：${s.optString("source").ifBlank { "未写" }} · 把握：${s.optString("confidence").ifBlank { "未写" }}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
        result.radarStrings("honesty").forEach { h -> Text("边界：$h", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
    }
}
