/*
 * Renders a card that shows a desktop-generated cockpit snapshot for one workspace. It starts from
 * a cached copy and reloads through loadCockpitCard whenever the workspace, host availability or
 * last chapter-change time changes, or when the user taps refresh. The loader gets a getter for
 * the state string and setters for state, error, view and fresh, so every load result flows back
 * into remembered state and triggers recomposition. The body then shows either the parsed snapshot
 * or a message chosen from hostOnline and the state tag. Picking a growth action stores it in
 * growthSheet, which keeps GrowthActionSheet open until its dismiss callback clears it.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CockpitCard(
    wsId: String,
    hostOnline: Boolean,
    onOpenPlan: () -> Unit,
    wsName: String = "",
    openAnnotation: (String) -> Unit = {},
    openEditor: (String, String?) -> Unit,
    onOpenResources: (() -> Unit)? = null,
) {
    // Every remembered value is keyed on wsId, so switching workspace resets them instead of
    // showing the previous book's snapshot or sheet.
    var growthSheet by remember(wsId) { mutableStateOf<String?>(null) }
    // Seeds view from the cached snapshot so the card can show content before any load finishes;
    // it stays null when nothing is cached or the cached text does not parse.
    var view by remember(wsId) { mutableStateOf(Api.cachedCockpit(wsId)?.let(::parseCockpit)) }
    var fresh by remember(wsId) { mutableStateOf(false) }
    // Holds string tags that the body compares: "loading", "missing", "bad" and "error". The
    // starting value "idle" matches none of them, so a card with no view shows the loading text.
    var state by remember(wsId) { mutableStateOf("idle") }
    var error by remember(wsId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // 快照内嵌的生成时间早于最近一次正文改动，就视为旧快照。时间戳进依赖键，
    // 正文改动后驾驶舱会自己重读。
    val lastChapterChange = WritingChanges.time(wsId)
    // Force is true only once a chapter change time above zero has been recorded, so the first
    // load for an untouched book is not forced.
    LaunchedEffect(wsId, hostOnline, lastChapterChange) {
        loadCockpitCard(hostOnline, scope, { state }, wsId, { state = it }, { error = it },
            { view = it }, { fresh = it }, force = lastChapterChange > 0)
    }
    val v = view
    // Example: if generatedAt parses to 1000 ms and lastChapterChange is 2000, the snapshot counts
    // as stale. An unparseable generatedAt counts as 0, so it is stale whenever any change time
    // above zero exists.
    val dataStaleAfterChange = v != null && (parseEventInstant(v.generatedAt)?.toEpochMilli()
        ?: 0L) < lastChapterChange
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "电脑端驾驶舱",
                    modifier = Modifier.weight(1f),
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                val current = view
                if (current != null) {
                    Text(
                        "电脑端 " + agoText(current.generatedAt, Api.serverNowMs()) + "算的",
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.sp,
                    )
                }
                // Refresh appears only while the host is online. It is disabled during "loading"
                // so repeated taps do not start overlapping loads, and it always passes force as
                // true.
                if (hostOnline) {
                    Text(
                        if (state == "loading") "读取中…" else "刷新",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickable(enabled = state != "loading") {
                                loadCockpitCard(hostOnline, scope, { state }, wsId, { state = it }, { error = it },
                                    { view = it }, { fresh = it }, true)
                            },
                        color = MelvaNiaTheme.primary,
                        fontSize = 12.sp,
                    )
                }
            }
            val shown = view
            if (shown != null) {
                // The note about edited text takes precedence over the generic note from
                // cockpitStaleNote. The generic note appears only when the load has not marked the
                // view fresh.
                if (dataStaleAfterChange) {
                    Text(
                        "正文已修改，等待电脑端更新这份快照",
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                } else if (!fresh) {
                    Text(
                        cockpitStaleNote(hostOnline, state, error),
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                }
                if (shown.next.isNotBlank()) {
                    Text(
                        "下一步：" + shown.next,
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                }
                // When present, the oneClick text is the tap target that calls onOpenPlan.
                shown.oneClick?.let {
                    Text(
                        it,
                        modifier = Modifier.clickable(onClick = onOpenPlan),
                        color = MelvaNiaTheme.violet,
                        fontSize = 12.5.sp,
                    )
                }
                shown.alerts.forEach {
                    Text("· $it", color = MelvaNiaTheme.amber, fontSize = 12.sp, lineHeight = 17.sp)
                }
                shown.anchor?.let {
                    Text(it, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                }
                shown.growth.forEach {
                    Text(it, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
                }
                // Only the "review" and "detail" tags produce buttons, and any other entries are
                // ignored. A list holding only unknown tags still renders an empty row.
                if (shown.growthActions.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if ("review" in shown.growthActions) {
                            OutlinedButton(
                                onClick = { growthSheet = "review" },
                                contentPadding = PaddingValues(10.dp, 2.dp),
                            ) {
                                Text("复盘", fontSize = 12.sp)
                            }
                        }
                        if ("detail" in shown.growthActions) {
                            OutlinedButton(
                                onClick = { growthSheet = "detail" },
                                contentPadding = PaddingValues(10.dp, 2.dp),
                            ) {
                                Text("详情", fontSize = 12.sp)
                            }
                        }
                    }
                }
            } else if (!hostOnline) {
                // With no view, the branches are checked in order, offline host first and then the
                // state tags. An offline host therefore hides any error left by an earlier load.
                Text(
                    "托管电脑不在线：看不到电脑端的驾驶舱（开机后再来）",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 12.sp,
                )
            } else if (state == "missing") {
                Text(
                    "电脑端还没生成驾驶舱快照：在电脑上打开这本书的写作页一次，或等电脑端过几分钟自动生成。",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            } else if (state == "bad") {
                Text(
                    "快照格式认不出来：请把电脑端和手机都更新到最新版本。",
                    color = MelvaNiaTheme.amber,
                    fontSize = 12.sp,
                )
            } else if (state == "error") {
                // A null error shows the prefix alone.
                Text("读不到：" + (error ?: ""), color = MelvaNiaTheme.amber, fontSize = 12.sp)
            } else {
                Text("读取中…", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            }
            // This sits outside the snapshot branches, so the resources link shows whether or not
            // a snapshot loaded. heightIn keeps a 44 dp minimum touch height.
            if (onOpenResources != null) {
                Text(
                    "作品资源 · 人物 / 关系 / 主线 / 张力 / 最近章节 ›",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(onClick = onOpenResources)
                        .padding(vertical = 12.dp),
                    color = MelvaNiaTheme.primary,
                    fontSize = 12.sp,
                )
            }
        }
    }
    // The sheet is composed after the Surface, outside the card column. Its dismiss callback
    // resets growthSheet to null, which removes it.
    growthSheet?.let { action ->
        GrowthActionSheet(wsId, wsName, action, openAnnotation, openEditor, { growthSheet = null })
    }
}
