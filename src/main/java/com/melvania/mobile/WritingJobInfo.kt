/*
 * Plans chapter batches for continued writing and shows the desktop host that a writing job goes
 * to. batchPlanOf is pure arithmetic: it returns a BatchPlan, or a BatchPlan carrying error text
 * when nothing can be written. DispatchTargetRow and WritingJobInfoCard each fetch host info for a
 * workspace through hostOf. They keep it in remembered state keyed by workspace id and draw it
 * with HostLine once it arrives. The card also lists task details taken from the annotation's
 * first body line.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 「从第几章起续 / 写几章」的算法。
 *  startAt = 已写最新章序号 +1；count = 档位，若有大计划则不越过目标章。 */
fun batchPlanOf(latest: Int, settledLatest: Boolean, count: Int, targetChapters: Int): BatchPlan {
    // A latest chapter below 1 means the book has no text yet, so the plan has zero range and only
    // an error message.
    if (latest < 1) return BatchPlan(
        0, 0, null,
        "这本书还没有正文：先用「一键成书」写出第一章，或在电脑端「逐章写作」里写好第一章，再按批连写。",
    )
    // A requested size not in BATCH_SIZES falls back to BATCH_DEFAULT rather than failing.
    val wantCount = if (count in BATCH_SIZES) count else BATCH_DEFAULT
    val startAt = latest + 1
    // The cap is the number of chapters left up to the target, counting startAt itself. For
    // example, latest 10 and target 12 give startAt 11 and cap 2, so a larger batch shrinks to 2.
    // A target of 0 or less means no cap.
    val capByTarget = if (targetChapters > 0) targetChapters - startAt + 1 else wantCount
    // A cap below 1 means the target is already reached. The returned plan keeps startAt but has
    // count 0.
    if (capByTarget < 1) return BatchPlan(
        startAt, 0, null,
        "已经写到计划的 $targetChapters 章了：要接着写，先在「编辑书」里调大计划章数。",
    )
    return BatchPlan(
        from = startAt,
        count = minOf(wantCount, capByTarget),
        // latest 已定稿 ⇒ 基线=null；否则以 latest 作基线
        settleFirst = if (settledLatest) null else latest,
        error = null,
    )
}

@Composable
private fun HostLine(h: JSONObject) {
    // Missing keys read as false or an empty string here, so a sparse host object still renders.
    val online = h.optBoolean("online")
    val name = h.optNullableString("hostDeviceName") ?: "电脑"
    val platform = h.optString("platform")
    val seen = h.optNullableString("lastSeenAt")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(deviceIcon(platform), null, Modifier.size(16.dp), tint = MelvaNiaTheme.textSecondary)
        Text(
            "$name · ${devicePlatformLabel(platform)}",
            color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
        )
        Box(Modifier.size(6.dp).clip(CircleShape).background(if (online) MelvaNiaTheme.emerald else MelvaNiaTheme.amber))
        // The else branch covers the whole concatenation, so the last-seen time is appended only
        // when the host is offline and a timestamp exists.
        Text(
            if (online) "在线" else "离线" + (if (seen != null) " · 最后在线 ${fmtTime(seen)}" else ""),
            color = if (online) MelvaNiaTheme.emeraldInk else MelvaNiaTheme.amber, fontSize = 11.5.sp,
            maxLines = 1,
        )
    }
}

/**
 * Any failure of the call yields null, and so does a host whose hostDeviceId is absent or JSON
 * null. Callers therefore treat null as "no host to show".
 */
private suspend fun hostOf(wsId: String): JSONObject? =
    runCatching { withContext(Dispatchers.IO) { Api.hostInfo(wsId) } }.getOrNull()?.takeIf { !it.isNull("hostDeviceId") }

/** 派发目标设备行 */
@Composable
fun DispatchTargetRow(wsId: String) {
    // State is keyed on wsId so that switching workspace clears the old host before the new fetch
    // finishes.
    var host by remember(wsId) { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(wsId) { host = hostOf(wsId) }
    // The row draws nothing until a host has loaded, and also when there is none.
    val h = host ?: return
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("发送到托管电脑", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
        HostLine(h)
    }
}

/** 任务信息卡：任务类型、任务摘要、发起时间、助手与目标设备。 */
@Composable
fun WritingJobInfoCard(a: AnnotationInfo, kind: String) {
    val wsId = a.workspaceId
    var host by remember(wsId) { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(a.workspaceId) {
        // An empty workspace id skips the fetch, so the card shows no target-device row.
        if (a.workspaceId.isNotEmpty()) host = hostOf(a.workspaceId)
    }
    // 任务描述取气泡首行 】 之后的部分
    val firstLine = a.body.lineSequence().firstOrNull().orEmpty()
    // If the line has no 】 the task is empty and its row is omitted. For example, "【续写】第3章起"
    // yields "第3章起".
    val task = firstLine.substringAfter('】', "").trim()
    val rows = buildList {
        add("任务类型" to WritingJobs.label(kind))
        if (task.isNotEmpty()) add("任务" to task)
        if (a.createdAt.isNotBlank()) add("发起时间" to fmtTime(a.createdAt))
        // The assistant row appears only when the annotation names an agent model.
        a.agentModel?.let { add("助手" to assistantDisplayText(it)) }
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MelvaNiaTheme.surfaceCard.copy(alpha = 0.6f),
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Info, null, Modifier.size(16.dp), tint = MelvaNiaTheme.primary)
                Text("任务信息", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            for ((k, v) in rows) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text(k, color = MelvaNiaTheme.textMuted, fontSize = 12.sp, modifier = Modifier.width(60.dp))
                Text(v, color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, modifier = Modifier.weight(1f), lineHeight = 17.sp)
            }
            // The device row is added after the text rows and only once the async host lookup has
            // returned a host.
            host?.let { h ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("目标设备", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, modifier = Modifier.width(60.dp))
                    Box(Modifier.weight(1f)) { HostLine(h) }
                }
            }
        }
    }
}
