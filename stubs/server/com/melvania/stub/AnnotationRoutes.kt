/* Stand-in server (see StubServer.kt): annotations on file lines, their replies, events and status. */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class Annotation(val id: String, val shortId: String, val workspaceId: String, val fileId: String, val authorId: String) {
    var startLine = 1
    var endLine = 1
    var quote = ""
    var prefixText = ""
    var suffixText = ""
    var body = ""
    var status = "pending"
    var priority = "normal"
    var labels: List<String> = emptyList()
    var assignedTo: String? = null
    var assignToAgent = false
    var anchorStatus = "anchored"
    var agentStatus: String? = null
    var agentTaskId: String? = null
    var agentExecutor: String? = null
    var agentModel: String? = null
    var agentError: String? = null
    var agentSkippedReason: String? = null
    val createdAt = now()
    var updatedAt = createdAt
    val replies = mutableListOf<JSONObject>()
    val events = mutableListOf<JSONObject>()
}

class AnnotationRoutes(private val s: StubServer) : Area {
    private val all = linkedMapOf<String, Annotation>()
    private var shortSeq = 0

    override fun reset() { all.clear(); shortSeq = 0 }

    operator fun get(id: String): Annotation? = all[id]
    fun inWorkspace(wsId: String) = all.values.filter { it.workspaceId == wsId }
    fun onFile(fileId: String) = all.values.filter { it.fileId == fileId }
    fun dropWorkspace(wsId: String) { all.values.removeIf { it.workspaceId == wsId } }
    fun dropFile(fileId: String) { all.values.removeIf { it.fileId == fileId } }

    /**
     * After the file changed: an annotation whose quote still stands at its lines stays; one whose
     * quote moved follows it; one whose quote is gone becomes orphaned.
     */
    fun reanchor(node: Node) {
        val lines = s.nodes.lines(node.text)
        for (a in onFile(node.id)) {
            if (a.quote.isEmpty()) continue
            val span = a.endLine - a.startLine + 1
            fun at(start: Int) = lines.drop(start - 1).take(span).joinToString("\n")
            if (a.startLine >= 1 && at(a.startLine) == a.quote) continue
            val found = (1..lines.size).firstOrNull { at(it) == a.quote }
            if (found != null) {
                a.startLine = found
                a.endLine = found + span - 1
                a.anchorStatus = "anchored"
            } else if (a.anchorStatus != "orphaned") {
                a.anchorStatus = "orphaned"
                event(a, "anchor_lost", actor = "system")
            }
        }
    }

    /** The caller's annotation (one on a workspace of theirs), or 404. */
    fun owned(c: Call, id: String): Annotation {
        val a = all[id] ?: throw Fail(404, "ANNOTATION_NOT_FOUND", "批注不存在或已被删除")
        s.workspaces.owned(c, a.workspaceId)
        return a
    }

    fun json(a: Annotation): JSONObject {
        val node = s.nodes[a.fileId]
        return JSONObject()
            .put("id", a.id).put("shortId", a.shortId).put("workspaceId", a.workspaceId)
            .put("fileId", a.fileId).put("filePath", node?.path ?: "").put("fileName", node?.name ?: "")
            .put("startLine", a.startLine).put("endLine", a.endLine)
            .put("quote", a.quote).put("prefixText", a.prefixText).put("suffixText", a.suffixText)
            .put("body", a.body).put("status", a.status).put("priority", a.priority)
            .put("labels", JSONArray(a.labels)).put("assignedTo", a.assignedTo ?: JSONObject.NULL)
            .put("assigneeKind", if (a.assignToAgent) "agent" else "human")
            .put("anchorStatus", a.anchorStatus).put("replyCount", a.replies.size)
            .put("agentStatus", a.agentStatus ?: JSONObject.NULL).put("agentTaskId", a.agentTaskId ?: JSONObject.NULL)
            .put("agentExecutor", a.agentExecutor ?: JSONObject.NULL).put("agentModel", a.agentModel ?: JSONObject.NULL)
            .put("agentError", a.agentError ?: JSONObject.NULL).put("agentSkippedReason", a.agentSkippedReason ?: JSONObject.NULL)
            .put("createdAt", a.createdAt).put("updatedAt", a.updatedAt)
    }

    /** Records an event on the annotation and tells the owner's devices. */
    fun event(a: Annotation, type: String, from: String? = null, to: String? = null, text: String? = null, actor: String = "user") {
        a.events.add(JSONObject().put("id", s.newId("ev")).put("annotationId", a.id).put("eventType", type)
            .put("fromValue", from ?: JSONObject.NULL).put("toValue", to ?: JSONObject.NULL)
            .put("text", text ?: JSONObject.NULL).put("actorKind", actor).put("createdAt", now()))
        a.updatedAt = now()
        val owner = s.workspaces.all[a.workspaceId]?.ownerId ?: return
        s.realtime.publish(owner, "annotation.updated", JSONObject().put("annotationId", a.id).put("shortId", a.shortId)
            .put("status", a.status).put("workspaceId", a.workspaceId).put("wsId", a.workspaceId).put("nodeId", a.fileId), a.workspaceId)
    }

    fun setStatus(a: Annotation, status: String, actor: String = "user") {
        if (status == a.status) return
        val from = a.status
        a.status = status
        event(a, "status_changed", from, status, actor = actor)
    }

    /** Adds a reply; the desktop and the agent use this too (actor "agent"). */
    fun reply(a: Annotation, body: String, author: String, actor: String = "user", replyTo: String? = null): JSONObject {
        val r = JSONObject().put("id", s.newId("re")).put("annotationId", a.id).put("body", body)
            .put("authorKind", actor).put("authorName", author).put("replyTo", replyTo ?: JSONObject.NULL).put("createdAt", now())
        a.replies.add(r)
        event(a, "replied", text = body, actor = actor)
        return r
    }

    /** Test hook: the desktop answers an annotation, optionally moving its status. */
    fun desktopReply(annotationId: String, body: String, newStatus: String? = null) = synchronized(s) {
        val a = all.getValue(annotationId)
        reply(a, body, "电脑端", actor = "agent")
        newStatus?.let { setStatus(a, it, actor = "agent") }
    }

    private fun checkUnmodified(c: Call, a: Annotation) {
        val since = c.json.optString("ifUnmodifiedSince")
        if (since.isNotEmpty() && since != a.updatedAt)
            throw Fail(409, "ANNOTATION_CHANGED", "批注已被更新，请刷新后再试", JSONObject().put("updatedAt", a.updatedAt))
    }

    /** A page of a list, newest first, keyed by the last id of the previous page. */
    private fun page(items: List<Annotation>, c: Call, defaultLimit: Int): JSONObject {
        val sorted = items.sortedByDescending { it.id.substringAfterLast('-').toLong() }
        val limit = c.query["limit"]?.toIntOrNull() ?: defaultLimit
        val cursor = c.query["cursor"].orEmpty()
        val start = if (cursor.isEmpty()) 0 else sorted.indexOfFirst { it.id == cursor } + 1
        val slice = sorted.drop(start).take(limit)
        val more = start + slice.size < sorted.size
        return JSONObject().put("items", jsonArray(slice.map(::json))).put("total", sorted.size)
            .put("hasMore", more).put("nextCursor", if (more) slice.last().id else JSONObject.NULL)
    }

    init {
        s.route("POST", "/api/v1/annotations") { c ->
            val node = s.nodes.owned(c, c.json.optString("fileId"))
            val j = c.json
            val a = Annotation(s.newId("ann"), "A" + (++shortSeq), node.workspaceId, node.id, c.me.id)
            a.startLine = j.optInt("startLine", 1)
            a.endLine = j.optInt("endLine", a.startLine)
            if (a.endLine < a.startLine) throw Fail(400, "BAD_RANGE", "行号范围不正确")
            a.body = j.optString("body")
            val lines = s.nodes.lines(node.text)
            // Lines 0-0 hang a task on the whole file (a writing job's carrier): no quote.
            a.quote = j.optString("quote").ifEmpty { if (a.startLine < 1) "" else lines.drop(a.startLine - 1).take(a.endLine - a.startLine + 1).joinToString("\n") }
            a.prefixText = j.optString("prefixText")
            a.suffixText = j.optString("suffixText")
            a.priority = j.optString("priority").ifEmpty { "normal" }
            a.labels = j.optJSONArray("labels")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
            a.assignToAgent = j.optBoolean("assignToAgent")
            a.agentExecutor = j.optString("executor").ifEmpty { null }
            a.agentModel = j.optString("model").ifEmpty { null }
            all[a.id] = a
            event(a, "created", to = a.status)
            if (a.assignToAgent) s.agent.dispatched(a, s.agent.dispatch(a, null, null)) else json(a)
        }
        s.route("GET", "/api/v1/annotations") { c ->
            c.query["fileId"]?.let { fileId -> return@route page(onFile(s.nodes.owned(c, fileId).id), c, 100) }
            val ws = s.workspaces.owned(c, c.query["workspaceId"].orEmpty())
            page(inWorkspace(ws.id), c, 100)
        }
        s.route("GET", "/api/v1/me/annotations") { c ->
            val mine = all.values.filter { s.workspaces.all[it.workspaceId]?.ownerId == c.me.id }
            val status = c.query["status"].orEmpty()
            val counts = JSONObject()
            mine.groupingBy { it.status }.eachCount().forEach { (k, v) -> counts.put(k, v) }
            page(if (status.isEmpty()) mine else mine.filter { it.status == status }, c, 30).put("counts", counts)
        }
        s.route("POST", "/api/v1/annotations/batch/status") { c ->
            val ids = c.json.optJSONArray("ids") ?: JSONArray()
            val status = c.json.optString("status")
            val touched = (0 until ids.length()).mapNotNull { all[ids.optString(it)] }
                .filter { s.workspaces.all[it.workspaceId]?.ownerId == c.me.id }
            touched.forEach { setStatus(it, status) }
            JSONObject().put("updated", touched.size)
        }
        s.route("GET", "/api/v1/annotations/{id}") { c ->
            val a = owned(c, c.param("id"))
            json(a).put("replies", jsonArray(a.replies))
        }
        s.route("POST", "/api/v1/annotations/{id}/replies") { c ->
            val a = owned(c, c.param("id"))
            val body = c.json.optString("body")
            if (body.isBlank() && !c.json.has("newStatus")) throw Fail(400, "BODY_REQUIRED", "回复内容不能为空")
            if (c.json.has("newStatus")) checkUnmodified(c, a)
            val r = if (body.isNotBlank()) reply(a, body, c.me.nickname, replyTo = c.json.optString("replyTo").ifEmpty { null }) else null
            if (c.json.has("newStatus")) setStatus(a, c.json.optString("newStatus"))
            // A reply on a job that the agent carries goes back to the desktop unless the client says otherwise.
            val again = if (c.json.has("continueWithAgent")) c.json.optBoolean("continueWithAgent") else a.assignToAgent && r != null
            val t = if (again) s.agent.dispatch(a, c.json.optString("executor").ifEmpty { null }, c.json.optString("model").ifEmpty { null }) else null
            // Back with the desktop, the job no longer waits for the user.
            if (t != null && a.status == "waiting_user") setStatus(a, "processing", actor = "agent")
            (r ?: JSONObject()).put("annotation", json(a)).put("redispachedTaskId", t?.id ?: JSONObject.NULL)
                .put("dispatchSkipReason", a.agentSkippedReason.takeIf { again && t == null } ?: JSONObject.NULL)
        }
        s.route("PATCH", "/api/v1/annotations/{id}/status") { c ->
            val a = owned(c, c.param("id"))
            checkUnmodified(c, a)
            setStatus(a, c.json.optString("status"))
            json(a)
        }
        s.route("PATCH", "/api/v1/annotations/{id}") { c ->
            val a = owned(c, c.param("id"))
            val j = c.json
            checkUnmodified(c, a)
            if (j.has("body")) a.body = j.optString("body")
            if (j.has("priority")) a.priority = j.optString("priority")
            if (j.has("labels")) a.labels = j.optJSONArray("labels")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
            if (j.has("assignedTo")) a.assignedTo = j.optString("assignedTo").ifEmpty { null }
            if (j.has("assignToAgent")) a.assignToAgent = j.optBoolean("assignToAgent")
            event(a, "edited")
            json(a)
        }
        s.route("POST", "/api/v1/annotations/{id}/relocate") { c ->
            val a = owned(c, c.param("id"))
            checkUnmodified(c, a)
            val start = c.json.optInt("startLine")
            val end = c.json.optInt("endLine")
            val lines = s.nodes[a.fileId]?.let { s.nodes.lines(it.text) } ?: emptyList()
            if (start < 1 || end < start || end > lines.size) throw Fail(400, "BAD_RANGE", "行号超出文件范围")
            a.startLine = start
            a.endLine = end
            a.quote = lines.subList(start - 1, end).joinToString("\n")
            a.anchorStatus = "anchored"
            event(a, "relocated", to = "$start-$end")
            val owner = s.workspaces.all[a.workspaceId]?.ownerId
            if (owner != null) s.realtime.publish(owner, "annotation.relocated", JSONObject().put("workspaceId", a.workspaceId), a.workspaceId)
            json(a)
        }
        s.route("GET", "/api/v1/annotations/{id}/events") { c -> jsonArray(owned(c, c.param("id")).events) }
        s.route("DELETE", "/api/v1/annotations/{id}") { c ->
            val a = owned(c, c.param("id"))
            all.remove(a.id)
            val owner = s.workspaces.all[a.workspaceId]?.ownerId
            if (owner != null) s.realtime.publish(owner, "annotation.updated", JSONObject().put("annotationId", a.id)
                .put("status", "deleted").put("workspaceId", a.workspaceId).put("wsId", a.workspaceId).put("nodeId", a.fileId), a.workspaceId)
            JSONObject().put("deleted", true)
        }
    }
}
