/*
 * Stand-in server (see StubServer.kt): cloud writer runs. A run works on a cloud workspace's files
 * with the gateway's stand-in model (GatewayRoutes.standInReply) and the file tools below, records
 * its events by seq and the changes it made, and can be reverted: each file it wrote goes back to
 * what it was, unless the file changed again since.
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Starting a run drives the whole loop inside the POST request before it answers. Each step sends
 * the message list to standInReply, runs the first tool call in the reply and appends the result
 * as a tool message. The run ends as completed on a reply without a tool call, or as failed with
 * CLOUD_WRITER_LIMIT after ten steps. Each write records the file's earlier text, so revert walks
 * the changes newest first and removes files that did not exist before. It then clears the change
 * list, even when some files were skipped.
 */
class CloudWriterRoutes(private val s: StubServer) : Area {
    private class Change(val path: String, val op: String, val before: String?, val after: String)
    private class Run(val id: String, val userId: String, val wsId: String, val stage: String, val model: String) {
        var status = "running"
        var errorCode: String? = null
        var steps = 0
        val events = mutableListOf<JSONObject>()
        val changes = mutableListOf<Change>()
    }

    private val runs = linkedMapOf<String, Run>()

    override fun reset() = runs.clear()

    private fun fn(name: String, vararg params: String) = JSONObject().put("type", "function").put("function", JSONObject()
        .put("name", name).put("parameters", JSONObject().put("type", "object").put("properties",
            JSONObject().also { o -> params.forEach { o.put(it, JSONObject().put("type", "string")) } })))

    private val tools = JSONArray().put(fn("list_dir", "path")).put(fn("read_file", "path"))
        .put(fn("write_file", "path", "content")).put(fn("edit_file", "path", "old", "new"))

    private fun event(run: Run, kind: String, payload: JSONObject) =
        run.events.add(JSONObject().put("seq", run.events.size + 1L).put("kind", kind).put("payload", payload).put("createdAt", now()))

    /** Runs one tool on the workspace; every failure is an observation for the model. */
    private fun tool(run: Run, name: String, args: JSONObject): String {
        val path = args.optString("path").trim('/')
        if (path.split('/').any { it == ".." || it == "." }) return "错误 PATH_TRAVERSAL：路径不能包含 . 或 .."
        val node = s.nodes.find(run.wsId, path)
        fun write(text: String): String {
            run.changes.add(Change(path, "write", node?.text, text))
            s.nodes.writeText(run.wsId, path, text)
            return "已写入 $path"
        }
        return when (name) {
            "list_dir" -> s.nodes.inWorkspace(run.wsId).filter { it.parent == path }.sortedBy { it.path }
                .joinToString("\n") { if (it.isDir) "d ${it.name}/" else "f ${it.name}" }
            "read_file" -> node?.takeIf { !it.isDir }?.text ?: "错误 NOT_FOUND：文件不存在 $path"
            "write_file" -> if (path.isEmpty() || node?.isDir == true) "错误 NOT_FOUND：不能写入 $path" else write(args.optString("content"))
            "edit_file" -> {
                val text = node?.takeIf { !it.isDir }?.text ?: return "错误 NOT_FOUND：文件不存在 $path"
                val old = args.optString("old")
                if (old.isEmpty() || text.split(old).size != 2) "错误 EDIT_NO_MATCH：原文须恰好出现一次" else write(text.replace(old, args.optString("new")))
            }
            else -> "错误 UNKNOWN_TOOL：未知工具 $name"
        }
    }

    private fun execute(run: Run, prompt: String) {
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", prompt))
        while (run.steps < 10) {
            run.steps++
            val reply = GatewayRoutes.standInReply(messages, tools)
            messages.put(reply)
            val call = reply.optJSONArray("tool_calls")?.optJSONObject(0)?.getJSONObject("function")
            if (call == null) {
                event(run, "text", JSONObject().put("text", reply.optString("content")))
                run.status = "completed"
                return
            }
            val args = runCatching { JSONObject(call.getString("arguments")) }.getOrDefault(JSONObject())
            val result = tool(run, call.getString("name"), args)
            event(run, "tool_call", JSONObject().put("name", call.getString("name")).put("arguments", args).put("result", result))
            messages.put(JSONObject().put("role", "tool").put("tool_call_id", "call-${run.steps}").put("content", result))
        }
        run.status = "failed"
        run.errorCode = "CLOUD_WRITER_LIMIT"
    }

    private fun json(run: Run) = JSONObject().put("id", run.id).put("status", run.status).put("stage", run.stage)
        .put("modelAlias", run.model).put("steps", run.steps).put("filesChanged", run.changes.map { it.path }.distinct().size)
        .put("bytesWritten", run.changes.sumOf { it.after.toByteArray().size.toLong() }).put("errorCode", run.errorCode ?: JSONObject.NULL)
        .put("changes", jsonArray(run.changes.map { JSONObject().put("path", it.path).put("op", it.op) }))

    private fun owned(c: Call): Run = runs[c.param("id")]?.takeIf { it.userId == c.me.id } ?: throw Fail(404, "CLOUD_WRITER_NOT_FOUND", "运行不存在")

    init {
        s.route("POST", "/api/v1/workspaces/{id}/cloud-writer/runs") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            if (ws.storageMode != "cloud") throw Fail(409, "CLOUD_WRITER_NOT_CLOUD", "只有云空间的书支持交给云端写作")
            val model = c.json.optString("model")
            if (s.gateway.models.none { it.getString("id") == model && it.getJSONArray("capabilities").toString().contains("tool_use") })
                throw Fail(400, "CLOUD_WRITER_MODEL_UNSUPPORTED", "所选助手不支持云端写作")
            val prompt = c.json.optString("prompt").trim()
            if (prompt.isEmpty()) throw Fail(400, "INVALID_PROMPT", "请写下要做什么")
            val run = Run(s.newId("cw"), c.me.id, ws.id, c.json.optString("stage").ifEmpty { "write" }, model)
            runs[run.id] = run
            execute(run, prompt)
            json(run)
        }
        s.route("GET", "/api/v1/cloud-writer/runs/{id}/events") { c ->
            val run = owned(c)
            val after = c.query["after"]?.toLongOrNull() ?: 0L
            JSONObject().put("run", json(run)).put("events", jsonArray(run.events.filter { it.getLong("seq") > after }))
        }
        s.route("POST", "/api/v1/cloud-writer/runs/{id}/revert") { c ->
            val run = owned(c)
            if (run.status == "running") throw Fail(409, "CLOUD_WRITER_RUNNING", "运行还在进行中，结束后才能撤销")
            val reverted = JSONArray()
            val skipped = JSONArray()
            for (ch in run.changes.asReversed()) {
                val node = s.nodes.find(run.wsId, ch.path)
                if (node?.text != ch.after) { skipped.put(JSONObject().put("path", ch.path).put("reason", "之后又被改过")); continue }
                if (ch.before == null) s.nodes.remove(node) else s.nodes.writeText(run.wsId, ch.path, ch.before)
                reverted.put(ch.path)
            }
            run.changes.clear()
            JSONObject().put("reverted", reverted).put("skipped", skipped)
        }
    }
}
