/*
 * Turns realtime events into user alerts. Each handled event shape maps to a dedup key, a message
 * and an error flag, and anything else returns early. The key goes into the caller-owned seen set,
 * where a repeated key drops the event. For a new key, the lifecycle state picks the alert
 * channel, and for system notifications the event type also picks the title and the tap route.
 */
package com.melvania.mobile

import android.content.Context
import androidx.lifecycle.Lifecycle
import java.util.HashSet
import kotlinx.coroutines.flow.FlowCollector

// 实时事件提示：应用在前台时弹窗口内 Snackbar，否则发系统通知；按 key 去重。
internal class RealtimeEventCollector(
    private val seen: HashSet<String>,
    private val lifecycle: Lifecycle,
    private val context: Context,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(evt: RealtimeEvent) {
        // Task keys carry no time part, so each task alerts at most once per outcome for as long
        // as the seen set lives. The proposal key likewise fires once per proposal, while
        // entitlement keys use 30-second buckets.
        val (key, msg, err) = when {
            evt is RealtimeEvent.AgentTaskUpdated && evt.status == "succeeded" ->
                Triple(
                    "${evt.taskId}:ok",
                    "云端助手已处理完成，打开批注可查看修改与回复",
                    false,
                )

            // Only this branch sets the error flag, which drives both the snackbar style and the
            // failure title below.
            evt is RealtimeEvent.AgentTaskUpdated && evt.status == "dead" ->
                Triple(
                    "${evt.taskId}:dead",
                    "云端助手处理失败，可在批注详情里换个助手重试",
                    true,
                )

            // key 按分钟分桶：同一分钟内只提示一次。
            evt is RealtimeEvent.AnnotationUpdated && evt.status == "waiting_user" ->
                Triple(
                    "${evt.annotationId}:ask:${System.currentTimeMillis() / 60_000}",
                    "批注 ${evt.shortId ?: ""} 在等你处理：回复云端助手的问题，或审批它提交的修改",
                    false,
                )

            // 修改提案等你审批。
            evt is RealtimeEvent.ProposalUpdated && evt.state == "pending" ->
                Triple(
                    "prop:${evt.proposalId}",
                    "云端助手的修改在等你审批：打开对应文件，在顶部「审阅并批准」",
                    false,
                )

            // 主设备信任了本机。
            evt is RealtimeEvent.DeviceTrusted &&
                evt.deviceId == Api.currentDeviceId() ->
                Triple(
                    "trusted:${evt.deviceId}:${System.currentTimeMillis() / 60_000}",
                    "主设备已信任本手机：之前被退回的修改提案，重新「审阅并批准」即可应用",
                    false,
                )

            // 额度变化。
            evt is RealtimeEvent.EntitlementChanged ->
                Triple(
                    "ent:${System.currentTimeMillis() / 30_000}",
                    "账号额度有更新，可在「设置 → 今日传输流量」查看",
                    false,
                )

            else -> return
        }
        // add returns false for a key already present. For example, two waiting_user events for
        // one annotation at 120_000 ms and 179_999 ms both get bucket 2, so the second is dropped.
        if (!seen.add(key)) return
        // 应用在前台（RESUMED）→ 窗口内 Snackbar；否则 → 系统通知。
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Snack.show(msg, err)
        } else {
            // The title is chosen by event type only; for task events the err flag separates
            // failure from success.
            val title = when {
                evt is RealtimeEvent.AgentTaskUpdated ->
                    if (err) "云端助手处理失败" else "云端助手已处理完成"
                evt is RealtimeEvent.AnnotationUpdated -> "批注在等你处理"
                evt is RealtimeEvent.ProposalUpdated -> "修改提案等待审批"
                evt is RealtimeEvent.DeviceTrusted -> "手机已受信任"
                else -> "账号额度有更新"
            }
            // 点击通知后的跳转目标。
            val route = when {
                // Only annotation events get a per-item route, and everything else except
                // entitlement opens the annotation list.
                evt is RealtimeEvent.AnnotationUpdated -> "annotation:${evt.annotationId}"
                evt is RealtimeEvent.EntitlementChanged -> "usage"
                else -> "annotations"
            }
            // The dedup key is also handed over as the notification key.
            MobileNotifications.show(context, key, title, msg, route)
        }
    }
}
