/*
 * Stand-in server (see StubServer.kt): the agent tasks that carry annotations to the desktop, the
 * desktop host of a workspace with the assistants it offers, and the plan's cloud-assistant session
 * slots. The desktop client is not rebuilt: tests play it with registerDesktop, claim, progress and
 * finish (and the replies and files it writes through the other areas).
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class AgentTask(val id: String, val shortId: String, val annotationId: String, val workspaceId: String, val ownerId: String) {
    var status = "queued"
    var executor: String? = null
    var model: String? = null
    var lastError: String? = null
    val createdAt = now()
}

/** A desktop that hosts a workspace: its name, platform and assistants (key → label). */
class Desktop(val name: String, val platform: String, val models: List<Pair<String, String>>, val imageModels: List<Pair<String, String>> = emptyList())

class AgentSession(val id: String, val userId: String, val kind: String, val deviceName: String?) {
    val startedAt = now()
}

class AgentRoutes(private val s: StubServer) : Area {
    val tasks = linkedMapOf<String, AgentTask>()
    private val desktops = mutableMapOf<String, Desktop>()
    val sessions = linkedMapOf<String, AgentSession>()
    private var taskSeq = 0
    /** Sessions the free plan holds at once. */
    var sessionLimit = 1

    override fun reset() { tasks.clear(); desktops.clear(); sessions.clear(); taskSeq = 0; sessionLimit = 1 }

    /** Test hook: a desktop comes online as the workspace's host, offering these assistants (the first is its default). */
    fun registerDesktop(ws: Workspace, name: String, models: List<Pair<String, String>>, platform: String = "windows", imageModels: List<Pair<String, String>> = emptyList()) {
        synchronized(s) { desktops[ws.id] = Desktop(name, platform, models, imageModels) }
        s.workspaces.attachHost(ws, name)
    }

    /** Test hook: a session of the account holds a slot, as the desktop's assistant chat does. */
    fun openSession(userId: String, kind: String, deviceName: String?) = synchronized(s) {
        AgentSession(s.newId("sess"), userId, kind, deviceName).also { sessions[it.id] = it }
    }

    fun sessionCount(userId: String) = synchronized(s) { sessions.values.count { it.userId == userId } }

    /**
     * Puts a new agent task on the annotation for the workspace's desktop; without a desktop or with
     * the agent switched off, records why none was made and returns null.
     */
    fun dispatch(a: Annotation, executor: String?, model: String?): AgentTask? {
        val ws = s.workspaces.all.getValue(a.workspaceId)
        a.agentSkippedReason = when {
            !ws.agentEnabled -> "agent_disabled"
            desktops[ws.id] == null -> "no_host"
            else -> null
        }
        if (a.agentSkippedReason != null) return null
        val t = AgentTask(s.newId("task"), "T" + (++taskSeq), a.id, ws.id, ws.ownerId)
        t.executor = executor ?: a.agentExecutor
        t.model = model ?: a.agentModel
        tasks[t.id] = t
        a.agentTaskId = t.id
        a.agentExecutor = t.executor
        a.agentModel = t.model
        a.agentError = null
        move(t, "queued", if (a.agentStatus == null) "agent_dispatched" else "agent_retried", to = t.shortId)
        return t
    }

    /** The response of a dispatch: the annotation, the task it got (if any) and whether the host is online. */
    fun dispatched(a: Annotation, t: AgentTask?): JSONObject = s.annotations.json(a)
        .put("agentTask", t?.let(::json) ?: JSONObject.NULL)
        .put("hostOnline", s.workspaces.all[a.workspaceId]?.hostDeviceId != null)

    /** Test hooks: the desktop claims a task, reports a line of progress, ends it. */
    fun claim(taskId: String) = synchronized(s) { move(tasks.getValue(taskId), "claimed", "agent_claimed") }

    fun progress(taskId: String, text: String) = synchronized(s) {
        val t = tasks.getValue(taskId)
        move(t, "running", "agent_progress", text = text)
        s.realtime.publish(t.ownerId, "agent_task.progress", JSONObject().put("taskId", t.id).put("annotationId", t.annotationId).put("text", text))
    }

    /** Ends a task: succeeded moves the annotation to annotationStatus; failed keeps it pending with the error. */
    fun finish(taskId: String, succeeded: Boolean = true, annotationStatus: String = "resolved", error: String? = null) = synchronized(s) {
        val t = tasks.getValue(taskId)
        t.lastError = error
        s.annotations[t.annotationId]?.let { a ->
            a.agentError = error
            if (succeeded) s.annotations.setStatus(a, annotationStatus, actor = "agent")
        }
        move(t, if (succeeded) "succeeded" else "failed", if (succeeded) "agent_completed" else "agent_failed",
            to = s.annotations[t.annotationId]?.status)
    }

    private fun move(t: AgentTask, status: String, event: String, to: String? = null, text: String? = null) {
        t.status = status
        s.annotations[t.annotationId]?.let { a ->
            a.agentStatus = status
            s.annotations.event(a, event, to = to, text = text, actor = "agent")
        }
        s.realtime.publish(t.ownerId, "agent_task.updated", JSONObject().put("taskId", t.id).put("status", status))
    }

    fun json(t: AgentTask): JSONObject {
        val a = s.annotations[t.annotationId]
        return JSONObject().put("id", t.id).put("shortId", t.shortId).put("annotationId", t.annotationId)
            .put("workspaceId", t.workspaceId).put("status", t.status).put("executor", t.executor ?: JSONObject.NULL)
            .put("modelName", t.model ?: JSONObject.NULL).put("lastError", t.lastError ?: JSONObject.NULL)
            .put("filePath", a?.let { s.nodes[it.fileId]?.path } ?: JSONObject.NULL)
            .put("lines", a?.let { "${it.startLine}-${it.endLine}" } ?: JSONObject.NULL).put("createdAt", t.createdAt)
    }

    private fun slots(userId: String): JSONObject = JSONObject().put("limit", sessionLimit).put("active", jsonArray(
        sessions.values.filter { it.userId == userId }.map {
            JSONObject().put("sessionId", it.id).put("kind", it.kind).put("deviceName", it.deviceName ?: JSONObject.NULL)
                .put("startedAt", it.startedAt)
        },
    ))

    init {
        s.route("GET", "/api/v1/workspaces/{id}/desktop-agent") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            val d = desktops[ws.id]
            val models = JSONArray()
            d?.models?.forEach { (key, label) -> models.put(JSONObject().put("key", key).put("label", label).put("source", "melvania")) }
            JSONObject().put("hostBound", d != null).put("hostName", d?.name ?: JSONObject.NULL)
                .put("online", ws.hostDeviceId != null).put("ready", models.length() > 0)
                .put("models", models).put("defaultModel", d?.models?.firstOrNull()?.first ?: JSONObject.NULL)
                .put("imageModels", JSONArray(d?.imageModels.orEmpty().map { (key, label) -> JSONObject().put("key", key).put("label", label).put("source", "custom-image") }))
                .put("defaultImageModel", d?.imageModels?.firstOrNull()?.first ?: JSONObject.NULL)
        }
        s.route("GET", "/api/v1/workspaces/{id}/host") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            JSONObject().put("hostDeviceId", ws.hostDeviceId ?: JSONObject.NULL).put("hostDeviceName", ws.hostDeviceName ?: JSONObject.NULL)
                .put("platform", desktops[ws.id]?.platform ?: JSONObject.NULL).put("online", ws.hostDeviceId != null)
                .put("storageMode", ws.storageMode)
        }
        s.route("POST", "/api/v1/annotations/{id}/agent") { c ->
            val a = s.annotations.owned(c, c.param("id"))
            val t = dispatch(a, c.json.optString("executor").ifEmpty { null }, c.json.optString("model").ifEmpty { null })
            dispatched(a, t)
        }
        s.route("POST", "/api/v1/agent/tasks/{id}/cancel") { c ->
            val t = tasks[c.param("id")]?.takeIf { it.ownerId == c.me.id } ?: throw Fail(404, "TASK_NOT_FOUND", "任务不存在")
            if (t.status !in setOf("queued", "claimed", "running")) throw Fail(409, "TASK_FINISHED", "任务已经结束")
            move(t, "cancelled", "agent_cancelled")
            json(t)
        }
        s.route("GET", "/api/v1/agent-sessions") { c -> slots(c.me.id) }
        s.route("POST", "/api/v1/agent-sessions") { c ->
            val kind = c.json.optString("kind").ifEmpty { "mobile_agent" }
            if (kind == "mobile_agent" && !s.home.entitlements(c.me).getJSONObject("writing.mobile_agent").getBoolean("bool"))
                throw Fail(403, "MODEL_PLAN_REQUIRED", "手机写作需要 Pro 或 Ultra")
            if (sessions.values.count { it.userId == c.me.id } >= sessionLimit)
                throw Fail(409, "AGENT_SESSION_LIMIT", "云端助手名额已满", slots(c.me.id))
            JSONObject().put("sessionId", openSession(c.me.id, kind, c.json.optString("deviceName").ifEmpty { null }).id)
        }
        s.route("DELETE", "/api/v1/agent-sessions/{id}") { c ->
            sessions[c.param("id")]?.takeIf { it.userId == c.me.id } ?: throw Fail(404, "SESSION_NOT_FOUND", "会话已经结束")
            sessions.remove(c.param("id"))
            JSONObject().put("released", true)
        }
    }
}
