/*
 * Stand-in server (see StubServer.kt): the realtime link. A signed-in WebSocket on
 * /api/v1/realtime receives {"type","data"} events about its account; a client sends
 * {"type":"subscribe","workspaceId"} to get that workspace's events and
 * {"type":"annotation.editing",…} while it edits an annotation.
 */
package com.melvania.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class RealtimeRoutes(private val s: StubServer) : Area {
    private class Link(val userId: String, val socket: WebSocket) {
        val workspaces = java.util.concurrent.CopyOnWriteArraySet<String>()
    }

    private val links = java.util.concurrent.CopyOnWriteArrayList<Link>()
    /** Who edits which annotation now: annotationId → account ids. */
    val editing = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>()

    override fun reset() {
        links.forEach { it.socket.close(1001, "reset") }
        links.clear()
        editing.clear()
    }

    /** Number of open links of an account (tests wait for the app's link). */
    fun linkCount(userId: String) = links.count { it.userId == userId }

    /** Test hook: the server closes the account's links, as when it goes away. */
    fun closeLinks(userId: String) = links.filter { it.userId == userId }.forEach { it.socket.close(1001, "going away") }

    /**
     * Sends an event to the account's open links; one about a workspace goes only to links that
     * subscribed to it.
     */
    fun publish(userId: String, type: String, data: JSONObject, workspaceId: String? = null) {
        val text = JSONObject().put("type", type).put("data", data).toString()
        links.filter { it.userId == userId && (workspaceId == null || workspaceId in it.workspaces) }
            .forEach { it.socket.send(text) }
    }

    init {
        s.route("GET", "/api/v1/realtime") { c ->
            val me = c.me
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                private var link: Link? = null
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    link = Link(me.id, webSocket).also { links.add(it) }
                    webSocket.send(JSONObject().put("type", "hello").put("data", JSONObject()).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                    val l = link ?: return
                    when (m.optString("type")) {
                        "subscribe" -> synchronized(s) {
                            s.workspaces.all[m.optString("workspaceId")]?.takeIf { it.ownerId == me.id }?.let { l.workspaces.add(it.id) }
                        }
                        "annotation.editing" -> {
                            val set = editing.getOrPut(m.optString("annotationId")) { java.util.concurrent.ConcurrentHashMap.newKeySet() }
                            if (m.optBoolean("editing")) set.add(me.id) else set.remove(me.id)
                        }
                    }
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { links.remove(link) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { links.remove(link) }
            })
        }
    }
}
