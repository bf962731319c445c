/*
 * Keeps one shared socket, reconnect job and failure count, all read and written under a lock on
 * the object. The subscribed workspace ids live in a copy-on-write set that OkHttp callback
 * threads iterate. The first subscription opens the socket, and later ones are sent straight away;
 * onOpen resends every subscription, so they survive reconnects. Each close or failure passes
 * through dropped, which acts only for the current socket and schedules one delayed reconnect.
 * Both flows are fed with tryEmit, so socket callbacks never suspend.
 */
package com.melvania.mobile

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// ── 实时通道 ────────────────────
//
// 一条 WebSocket（BASE 的 /api/v1/realtime，带登录令牌）接收服务端推送的 {"type","data"} 事件：
// 解码成 RealtimeEvent 发到 events，原始的 (type, data) 发到 raw。订阅空间后才收该空间的事件。
// 断线后按 2、4、8…最长 30 秒重连，直到 stop()。

object Realtime {
    /**
     * With replay 0 and 64 extra slots, tryEmit succeeds until 64 items are waiting on a slow
     * collector; after that it returns false and the event is lost. With no collectors, emissions
     * are discarded.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events
    private val _raw = MutableSharedFlow<Pair<String, JSONObject>>(extraBufferCapacity = 64)
    val raw: SharedFlow<Pair<String, JSONObject>> = _raw

    /**
     * OkHttp sends a ping every 30 seconds and fails the socket when no pong comes back, which
     * then goes through onFailure and reconnects.
     */
    private val http = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    /**
     * With a SupervisorJob, one failed reconnect coroutine does not cancel the scope for later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val workspaces = java.util.concurrent.CopyOnWriteArraySet<String>()
    private var socket: WebSocket? = null
    private var reconnect: Job? = null
    private var failures = 0

    /** 订阅一个空间的事件；没连上时先连上。 */
    fun subscribeWorkspace(workspaceId: String) {
        // Blank ids are ignored. The id is added before taking the lock, so a connect started here
        // or a concurrent onOpen already sees it.
        if (workspaceId.isBlank()) return
        workspaces.add(workspaceId)
        synchronized(this) {
            val s = socket
            if (s == null) connect() else s.send(subscribeMessage(workspaceId))
        }
    }

    /** 告诉其他设备：我正在（或不再）编辑这条批注。 */
    fun announceAnnotationEditing(workspaceId: String, annotationId: String, editing: Boolean) {
        // Sends only when a socket exists; otherwise the notice is dropped, not queued.
        socket?.send(JSONObject().put("type", "annotation.editing").put("workspaceId", workspaceId)
            .put("annotationId", annotationId).put("editing", editing).toString())
    }

    /** 断开并忘掉订阅，不再重连。 */
    fun stop() = synchronized(this) {
        // Clearing workspaces also makes a pending reconnect and any later dropped call stop
        // short. Nulling socket here makes the listener's identity check ignore this socket's own
        // close callbacks.
        reconnect?.cancel()
        reconnect = null
        workspaces.clear()
        socket?.close(1000, null)
        socket = null
    }

    private fun subscribeMessage(workspaceId: String) =
        JSONObject().put("type", "subscribe").put("workspaceId", workspaceId).toString()

    private fun connect() {
        // Without a token nothing connects and socket stays null, so the next subscribeWorkspace
        // tries again.
        val token = Api.accessToken ?: return
        val url = Api.BASE.replaceFirst("http", "ws") + "/api/v1/realtime"
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        socket = http.newWebSocket(request, Listener())
    }

    private class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A successful open resets the backoff to its 2-second start.
            failures = 0
            workspaces.forEach { webSocket.send(subscribeMessage(it)) }
            _events.tryEmit(RealtimeEvent.ConnectionState(true))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not JSON is skipped, and a missing data object becomes an empty one so
            // decode reads default values.
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            val type = m.optString("type")
            val data = m.optJSONObject("data") ?: JSONObject()
            // raw gets every parsed message, including types decode does not map.
            _raw.tryEmit(type to data)
            decode(type, data)?.let { _events.tryEmit(it) }
        }

        // 服务端关闭时立即回应并按退避重连，不等连接最终失败。
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); dropped(webSocket) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)

        private fun dropped(webSocket: WebSocket) {
            synchronized(this@Realtime) {
                // Callbacks from a socket that is no longer current return here; because onClosing
                // and onClosed both call dropped for the same socket, only the first schedules a
                // reconnect.
                if (socket !== webSocket) return
                socket = null
                _events.tryEmit(RealtimeEvent.ConnectionState(false))
                // stop() 之后不再重连；没有订阅也不连。
                if (workspaces.isEmpty()) return
                // The delay is 2000 ms shifted by min(failures, 4): 0 → 2 s, 1 → 4 s, 2 → 8 s, 3 →
                // 16 s, and 4 or more gives 32 s, capped to 30 s.
                val wait = (2_000L shl failures.coerceAtMost(4)).coerceAtMost(30_000L)
                failures++
                reconnect = scope.launch {
                    delay(wait)
                    // Checked again under the lock, so a stop() or a new socket made during the
                    // delay cancels this attempt.
                    synchronized(this@Realtime) { if (socket == null && workspaces.isNotEmpty()) connect() }
                }
            }
        }
    }

    /** 服务端事件 → RealtimeEvent；不认识的类型为 null。 */
    fun decode(type: String, d: JSONObject): RealtimeEvent? = when (type) {
        "sync.changed" -> RealtimeEvent.SyncChanged(d.optString("workspaceId"), d.optLong("cursor"))
        "proposal.updated" -> RealtimeEvent.ProposalUpdated(d.optString("proposalId"), d.optNullableString("nodeId"), d.optString("state"))
        "annotation.updated" -> RealtimeEvent.AnnotationUpdated(d.optString("annotationId"), d.optNullableString("shortId"), d.optString("status"))
        "agent_task.updated" -> RealtimeEvent.AgentTaskUpdated(d.optString("taskId"), d.optString("status"))
        "agent_task.progress" -> RealtimeEvent.AgentTaskProgress(d.optString("taskId"), d.optString("annotationId"), d.optString("text"))
        "host.changed" -> RealtimeEvent.HostChanged(d.optString("workspaceId"), d.optNullableString("hostDeviceId"))
        "runner.status" -> RealtimeEvent.RunnerStatus(d.optString("runnerName"), d.optBoolean("online"))
        "annotation.relocated" -> RealtimeEvent.AnnotationRelocated(d.optString("workspaceId"))
        "device.trusted" -> RealtimeEvent.DeviceTrusted(d.optString("deviceId"))
        "entitlement.changed" -> RealtimeEvent.EntitlementChanged
        else -> null
    }
}
