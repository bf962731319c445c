/*
 * Turns a list of server event JSON objects into a run log and renders it as a collapsible status
 * card in Compose. runLogOf keeps only run-related events and numbers them into rounds. It maps
 * each kind to a fixed Chinese sentence, and counts progress events without text instead of adding
 * rows for them. RunLogCard reads the resulting RunLog and shows a header with round count and
 * elapsed time, the latest progress line, and, on demand, every row with its local clock time. The
 * card's only local state is the expanded flag and a clock value that is refreshed every second
 * while the run is active.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 属于「执行记录」的事件。 */
private val RUN_EVENTS = setOf(
    "agent_dispatched", "agent_retried", "agent_claimed",
    "agent_progress", "agent_completed", "agent_failed", "agent_dead", "agent_cancelled",
)
/**
 * The terminal kinds among the run events; each is also a member of RUN_EVENTS.
 */
val RUN_END_EVENTS = setOf("agent_completed", "agent_failed", "agent_dead", "agent_cancelled")

/**
 * 24-hour pattern, so afternoon times read as 13:00:00 and not 01:00:00.
 */
private val CLOCK_FMT = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * 把服务端事件拼成执行记录。
 * 只用服务端事件拼人话，不加任何「电脑端在干活」之类的占位。
 */
fun runLogOf(events: List<JSONObject>): RunLog {
    // Rows keep the input order; nothing here sorts by createdAt, so callers must pass events
    // already ordered.
    val rows = ArrayList<RunLogRow>()
    // Round numbers start at 1. If the first run event is not a dispatch, the round == 0 clause
    // still opens round 1, so no row ever carries round 0. Example: progress, dispatched, claimed,
    // retried give rounds 1, 1, 1, 2. The dispatch does not bump the count here because round is
    // already 1 when it arrives.
    var round = 0
    var silentProgress = 0
    for (event in events) {
        // optString yields an empty string for a missing eventType, which is not in RUN_EVENTS, so
        // such events are skipped.
        val kind = event.optString("eventType")
        if (kind !in RUN_EVENTS) continue
        // 一段对话里可发起多轮执行：每次派发/重派都计一轮。
        if (kind == "agent_dispatched" || kind == "agent_retried" || round == 0) round++
        val at = event.optString("createdAt")
        // Only the progress branch can produce null, when its text is missing or blank after
        // trimming. The else branch is never reached because kind was already filtered, and
        // continue would skip the event anyway.
        val text = when (kind) {
            "agent_dispatched" -> "已下发给电脑端" +
                event.optNullableString("toValue")?.let { "（任务 $it）" }.orEmpty()
            "agent_claimed" -> "电脑端已领取，开始执行"
            "agent_progress" -> event.optNullableString("text")?.trim()?.takeIf { it.isNotEmpty() }
            "agent_completed" -> when (event.optNullableString("toValue")) {
                "resolved" -> "电脑端做完了，批注已解决"
                "waiting_user" -> "电脑端做完了，等你看回复"
                else -> "电脑端做完了"
            }
            "agent_failed" -> "这一轮没做成，请查看任务状态"
            "agent_dead" -> "任务停止了，不再自动重试"
            "agent_retried" -> "已重新派发" + event.optNullableString("toValue")?.let { "（任务 $it）" }.orEmpty()
            "agent_cancelled" -> "任务已取消"
            else -> continue
        }
        // Silent progress events still advance the round logic above, so they belong to the
        // current round even though they leave no row.
        if (text == null) {
            // 只有进度类事件才会没文字，只计数不成行。
            silentProgress++
            continue
        }
        // The raw createdAt string is stored as is; fmtClock formats it only at display time.
        rows.add(RunLogRow(at, kind, text, round))
    }
    return RunLog(rows, silentProgress)
}

/** 「4 分 12 秒」——紧凑写法。吃毫秒，向下取整到秒。 */
fun fmtDuration(ms: Long): String {
    // Integer division floors to whole seconds and negative spans clamp to zero. Example: 252500
    // ms gives 252 s, which shows as 4 分 12 秒.
    val total = (ms / 1000).coerceAtLeast(0)
    return when {
        total < 60 -> "$total 秒"
        // At one hour or more, seconds are dropped: 3725000 ms gives 3725 s, which shows as 1 小时 2
        // 分.
        total < 3600 -> "${total / 60} 分 ${total % 60} 秒"
        else -> "${total / 3600} 小时 ${(total % 3600) / 60} 分"
    }
}

/** ISO8601 → 本地「HH:mm:ss」；解不开就取 T 后面 8 个字符。 */
fun fmtClock(s: String): String = runCatching {
    // OffsetDateTime.parse needs an explicit offset, and the instant is shown in the device's time
    // zone. On failure, substringAfter returns the whole string when there is no T, so the
    // fallback is then the first 8 characters.
    OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).format(CLOCK_FMT)
}.getOrElse { s.substringAfter('T').take(8) }

/**
 * 子任务执行状态卡：默认只露最新进展与用时，详细执行记录按需展开。
 *
 * [live] 是还没从服务端回读的最新一句进展。
 * [active] 仍在执行，用时会逐秒走；[queued] 已派发但电脑端尚未领取——
 * 此时卡片显示「等待电脑端接手」，而不是一片空白。
 */
@Composable
fun RunLogCard(
    log: RunLog,
    live: String?,
    active: Boolean,
    modifier: Modifier = Modifier,
    queued: Boolean = false,
) {
    // An inactive card with no rows, no silent progress and no live text takes no space at all.
    if (!active && log.rows.isEmpty() && log.silentProgress == 0 && live == null) return
    var expanded by remember { mutableStateOf(false) }
    // Remembered across recompositions; once the run stops, it keeps its last tick, but the label
    // then uses finishedAt instead.
    var now by remember { mutableLongStateOf(Api.serverNowMs()) }
    // 只在 active 时起秒表，用时逐秒走。
    LaunchedEffect(active) {
        // active is the value captured when the effect launched. The loop stops when the key
        // changes, because the effect is cancelled and relaunched, or when the card leaves
        // composition.
        while (active) {
            now = Api.serverNowMs()
            delay(1_000)
        }
    }
    // A missing start time hides the elapsed label entirely, even while active.
    val startedAtMs = log.startedAt?.let(::parseEventInstant)?.toEpochMilli()
    val finishedAtMs = log.finishedAt?.let(::parseEventInstant)?.toEpochMilli()
    // While active, the label counts up from the ticking clock, for example 65000 ms gives 已用 1 分
    // 5 秒. After the run it shows a fixed span, and with no finish time it shows no label.
    val elapsedLabel = when {
        startedAtMs == null -> null
        active -> fmtDuration(now - startedAtMs)
        finishedAtMs != null -> fmtDuration(finishedAtMs - startedAtMs)
        else -> null
    }
    // Cyan marks a live run; finished runs fall back to the secondary text colour for the
    // background, border and title.
    val accent = if (active) MelvaNiaTheme.cyan else MelvaNiaTheme.textSecondary
    // Live text that has not been read back from the server yet wins over the stored latest
    // progress.
    val latest = live ?: log.latestProgress?.text

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.25f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (active) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(MelvaNiaTheme.cyan),
                    )
                }
                Text(
                    text = "执行记录" + if (log.rounds > 1) " · 第 ${log.rounds} 轮" else "",
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (elapsedLabel != null) {
                    Text(
                        text = if (active) "已用 $elapsedLabel" else "用时 $elapsedLabel",
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.5.sp,
                    )
                }
            }
            // 排队中先显示等待接手；执行中显示最新进展，没有进展时显示等待提示。
            when {
                // The queued state takes priority over any progress text that may already exist.
                active && queued -> Text(
                    text = "正在等待电脑端接手…",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 12.sp,
                )
                // The prefix appears only when the text came from the stored log, because live is
                // null in that case.
                active && latest != null -> Text(
                    // 只有已落库的进展加「最近进展：」前缀。
                    text = (if (live != null) "" else "最近进展：") + assistantDisplayText(latest),
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
                // Active with neither queue state nor any progress text.
                active -> Text(
                    text = "等我一下，正在等待电脑端接手或更新进度…",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 12.sp,
                )
            }
            // The toggle is offered only when there are rows to reveal; silent progress alone does
            // not show it.
            if (log.rows.isNotEmpty()) {
                Text(
                    text = if (expanded) "收起记录" else "查看全部记录（${log.rows.size} 条）",
                    color = MelvaNiaTheme.primaryLight,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable { expanded = !expanded }
                        .padding(vertical = 2.dp),
                )
            }
            if (expanded) {
                // Starts at 0, which no row carries, so the first row always gets a round header
                // in multi-round logs.
                var lastRound = 0
                for (row in log.rows) {
                    // 多轮才标轮次——单轮不画一个多余的「第 1 轮」噪音。
                    if (log.rounds > 1 && row.round != lastRound) {
                        lastRound = row.round
                        Text(
                            text = "第 ${row.round} 轮",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = fmtClock(row.at),
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.sp,
                        )
                        // 进度原文按 Markdown 渲染，其余事件用纯文字。
                        if (row.kind == "agent_progress" && row.text.isNotBlank()) {
                            // The weight lets the text column take the remaining width beside the
                            // fixed timestamp column.
                            MarkdownView(row.text, modifier = Modifier.weight(1f))
                        } else {
                            Text(
                                text = row.text,
                                color = when (row.kind) {
                                    "agent_completed" -> MelvaNiaTheme.emeraldInk
                                    "agent_failed", "agent_dead", "agent_cancelled" -> MelvaNiaTheme.rose
                                    "agent_progress" -> MelvaNiaTheme.textPrimary
                                    else -> MelvaNiaTheme.textSecondary
                                },
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            // 有没文字的进度、却没有一条进度行时，如实说明。
            if (log.silentProgress > 0 && log.rows.none { it.kind == "agent_progress" }) {
                // Shown only when every progress event lacked text; one progress row with text
                // hides this note, even if other reports were silent.
                Text(
                    text = "电脑端报过 ${log.silentProgress} 次进度，但服务端还没返回进度文字（服务端更新后可见）",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }
        }
    }
}
