/* Stand-in server (see StubServer.kt): the file nodes of each workspace, their text and bytes. */
package com.melvania.stub

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class Node(val id: String, val workspaceId: String, var path: String, val isDir: Boolean) {
    var bytes = ByteArray(0)
    var sha256 = sha(bytes)
    var revNo = 0
    var revisionId = ""
    var updatedAt = now()
    var reviewStatus = "draft"
    var reviewable = true
    var lockedBy: String? = null
    val name: String get() = path.substringAfterLast('/')
    val parent: String get() = path.substringBeforeLast('/', "")
    val text: String get() = String(bytes, Charsets.UTF_8)
}

fun sha(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class NodeRoutes(private val s: StubServer) : Area {
    private val all = linkedMapOf<String, Node>()

    override fun reset() = all.clear()

    fun inWorkspace(wsId: String) = all.values.filter { it.workspaceId == wsId }
    fun find(wsId: String, path: String): Node? = all.values.firstOrNull { it.workspaceId == wsId && it.path == clean(path) }
    operator fun get(id: String): Node? = all[id]
    fun dropWorkspace(wsId: String) { all.values.removeIf { it.workspaceId == wsId } }

    private fun clean(path: String) = path.split('/').filter { it.isNotBlank() }.joinToString("/")

    /** The caller's node, or 404. */
    fun owned(c: Call, id: String): Node {
        val n = all[id] ?: throw Fail(404, "NODE_NOT_FOUND", "文件不存在或已被删除")
        s.workspaces.owned(c, n.workspaceId)
        return n
    }

    private fun mkdirs(wsId: String, path: String) {
        var acc = ""
        for (seg in clean(path).split('/').filter { it.isNotEmpty() }) {
            acc = if (acc.isEmpty()) seg else "$acc/$seg"
            if (find(wsId, acc) == null) Node(s.newId("n"), wsId, acc, true).also { all[it.id] = it }
        }
    }

    private fun changed(wsId: String) {
        val w = s.workspaces.all[wsId] ?: return
        w.cursor++
        w.updatedAt = now()
        s.realtime.publish(w.ownerId, "sync.changed", JSONObject().put("workspaceId", wsId).put("cursor", w.cursor), wsId)
    }

    /** Writes a file (making its folders), as the app's save or a desktop does. */
    fun write(wsId: String, path: String, bytes: ByteArray): Node = synchronized(s) {
        val p = clean(path)
        mkdirs(wsId, p.substringBeforeLast('/', ""))
        val n = find(wsId, p) ?: Node(s.newId("n"), wsId, p, false).also { all[it.id] = it }
        n.bytes = bytes
        n.sha256 = sha(bytes)
        n.revNo++
        n.revisionId = s.newId("rev")
        n.updatedAt = now()
        s.annotations.reanchor(n)
        changed(wsId)
        n
    }

    /** Deletes one file, as the app's delete does. */
    fun remove(n: Node) = synchronized(s) { all.remove(n.id); s.annotations.dropFile(n.id); changed(n.workspaceId) }

    /** Test hook: the desktop writes a text file into the workspace. */
    fun writeText(wsId: String, path: String, text: String) = write(wsId, path, text.toByteArray(Charsets.UTF_8))

    fun json(n: Node) = JSONObject()
        .put("id", n.id).put("workspaceId", n.workspaceId).put("name", n.name).put("path", n.path)
        .put("type", if (n.isDir) "dir" else "file").put("isDir", n.isDir)
        .put("size", n.bytes.size.toLong()).put("sha256", if (n.isDir) JSONObject.NULL else n.sha256)
        .put("revisionId", n.revisionId).put("revNo", n.revNo).put("updatedAt", n.updatedAt)
        .put("reviewStatus", n.reviewStatus).put("reviewable", n.reviewable)
        .put("openAnnotationCount", s.annotations.onFile(n.id).count { it.status != "resolved" })

    /** Lines of a text, without the empty piece after a final newline. */
    fun lines(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val parts = text.split('\n').map { it.removeSuffix("\r") }
        return if (text.endsWith('\n')) parts.dropLast(1) else parts
    }

    private fun save(c: Call, ws: Workspace, via: String): JSONObject {
        val path = clean(c.json.optString("path"))
        if (path.isEmpty()) throw Fail(400, "PATH_REQUIRED", "缺少文件路径")
        val existing = find(ws.id, path)
        if (existing?.isDir == true) throw Fail(409, "NODE_EXISTS", "同名文件夹已存在")
        if (existing != null && c.json.optBoolean("createOnly")) throw Fail(409, "VERSION_CONFLICT", "同名文件已经存在")
        val base = c.json.optString("baseVersion")
        if (existing != null && base.isNotEmpty() && base != existing.sha256)
            throw Fail(409, "VERSION_CONFLICT", "文件已在别处修改，请重新载入后再保存", JSONObject().put("currentVersion", existing.sha256))
        val n = write(ws.id, path, c.json.optString("text").toByteArray(Charsets.UTF_8))
        return json(n).put("nodeId", n.id).put("via", via)
    }

    init {
        s.route("GET", "/api/v1/sync/nodes") { c ->
            val ws = s.workspaces.owned(c, c.query["workspaceId"].orEmpty())
            val dir = clean(c.query["path"].orEmpty())
            val search = c.query["search"].orEmpty()
            val limit = c.query["limit"]?.toIntOrNull() ?: 500
            jsonArray(inWorkspace(ws.id).filter { it.parent == dir && (search.isEmpty() || it.name.contains(search)) }
                .sortedWith(compareBy({ !it.isDir }, { it.name })).take(limit).map(::json))
        }
        s.route("GET", "/api/v1/sync/nodes/by-path") { c ->
            val ws = s.workspaces.owned(c, c.query["workspaceId"].orEmpty())
            json(find(ws.id, c.query["path"].orEmpty()) ?: throw Fail(404, "NODE_NOT_FOUND", "文件不存在或已被删除"))
        }
        s.route("POST", "/api/v1/sync/nodes/dir") { c ->
            val ws = s.workspaces.owned(c, c.json.optString("workspaceId"))
            val path = clean(c.json.optString("path"))
            if (path.isEmpty()) throw Fail(400, "PATH_REQUIRED", "缺少文件夹名称")
            if (find(ws.id, path) != null) throw Fail(409, "NODE_EXISTS", "同名文件或文件夹已存在")
            mkdirs(ws.id, path)
            changed(ws.id)
            json(find(ws.id, path)!!)
        }
        s.route("POST", "/api/v1/private/workspaces/{id}/files/save") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            if (ws.hostDeviceId == null) {
                if (ws.storageMode == "cloud") throw Fail(409, "CLOUD_SPACE_NO_HOST", "云空间没有在线的电脑")
                throw Fail(409, "HOST_OFFLINE", "托管电脑不在线，请打开电脑上的青羽后再保存")
            }
            save(c, ws, "host")
        }
        s.route("POST", "/api/v1/workspaces/{id}/cloud/files/save") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            if (ws.storageMode != "cloud") throw Fail(409, "NOT_CLOUD_SPACE", "这个空间不是云空间")
            save(c, ws, "cloud")
        }
        s.route("GET", "/api/v1/sync/nodes/{id}/text") { c ->
            val n = owned(c, c.param("id"))
            if (n.isDir) throw Fail(400, "NOT_A_FILE", "这是文件夹")
            val rev = c.query["revisionId"].orEmpty()
            if (rev.isNotEmpty() && rev != n.revisionId) throw Fail(409, "REVISION_CHANGED", "文件已更新，请重新载入")
            val all = lines(n.text)
            val from = (c.query["fromLine"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val asked = c.query["toLine"]?.toIntOrNull() ?: 0
            val last = if (asked > 0) minOf(asked, all.size) else all.size
            val end = minOf(last, from + PAGE_LINES - 1)
            val page = if (from <= end) (from..end).map { JSONObject().put("n", it).put("text", all[it - 1]) } else emptyList()
            JSONObject().put("nodeId", n.id).put("lines", jsonArray(page)).put("fromLine", from).put("toLine", end)
                .put("totalLines", all.size).put("truncated", end < last)
                .put("revisionId", n.revisionId).put("revNo", n.revNo).put("sha256", n.sha256).put("encoding", "utf-8")
        }
        s.route("GET", "/api/v1/sync/nodes/{id}/raw") { c -> owned(c, c.param("id")).bytes }
        s.route("GET", "/api/v1/sync/nodes/{id}/raw-chunk") { c ->
            val n = owned(c, c.param("id"))
            val version = c.query["version"].orEmpty()
            if (version.isNotEmpty() && version != n.sha256) throw Fail(409, "VERSION_CONFLICT", "文件已更新，请重新下载")
            val offset = (c.query["offset"]?.toLongOrNull() ?: 0L).coerceIn(0L, n.bytes.size.toLong()).toInt()
            val length = (c.query["length"]?.toIntOrNull() ?: 0).coerceIn(0, n.bytes.size - offset)
            MockResponse().setBody(okio.Buffer().write(n.bytes, offset, length))
                .setHeader("Content-Type", "application/octet-stream")
                .setHeader("X-MelvaNia-File-Size", n.bytes.size.toString())
                .setHeader("X-MelvaNia-File-Version", n.sha256)
        }
        s.route("GET", "/api/v1/sync/nodes/{id}") { c -> json(owned(c, c.param("id"))) }
        s.route("PATCH", "/api/v1/sync/nodes/{id}/review") { c ->
            val n = owned(c, c.param("id"))
            if (c.json.has("reviewStatus")) n.reviewStatus = c.json.optString("reviewStatus")
            if (c.json.has("reviewable")) n.reviewable = c.json.optBoolean("reviewable")
            json(n)
        }
        s.route("POST", "/api/v1/sync/move") { c ->
            val n = owned(c, c.json.optString("nodeId"))
            val target = clean(c.json.optString("newPath"))
            if (target.isEmpty()) throw Fail(400, "PATH_REQUIRED", "缺少新路径")
            if (find(n.workspaceId, target) != null) throw Fail(409, "NODE_EXISTS", "同名文件或文件夹已存在")
            val old = n.path
            mkdirs(n.workspaceId, target.substringBeforeLast('/', ""))
            inWorkspace(n.workspaceId).filter { it.path.startsWith("$old/") }.forEach { it.path = target + it.path.removePrefix(old) }
            n.path = target
            n.updatedAt = now()
            changed(n.workspaceId)
            json(n)
        }
        s.route("POST", "/api/v1/sync/delete") { c ->
            val ids = c.json.optJSONArray("nodeIds") ?: org.json.JSONArray()
            val gone = (0 until ids.length()).map { owned(c, ids.optString(it)) }
            val removed = gone.flatMap { n -> inWorkspace(n.workspaceId).filter { it == n || it.path.startsWith(n.path + "/") } }.toSet()
            removed.forEach { all.remove(it.id); s.annotations.dropFile(it.id) }
            gone.map { it.workspaceId }.distinct().forEach(::changed)
            JSONObject().put("deleted", removed.size)
        }
        s.route("POST", "/api/v1/sync/nodes/{id}/lock") { c ->
            val n = owned(c, c.param("id"))
            if (n.lockedBy != null && n.lockedBy != c.me.id) throw Fail(409, "LOCKED", "文件正在别处编辑")
            n.lockedBy = c.me.id
            JSONObject().put("lockedBy", c.me.id).put("expiresAt", java.time.Instant.now().plusSeconds(120).toString())
        }
        s.route("POST", "/api/v1/sync/nodes/{id}/lock/renew") { c ->
            val n = owned(c, c.param("id"))
            if (n.lockedBy != c.me.id) throw Fail(409, "LOCK_LOST", "编辑锁已失效")
            JSONObject().put("lockedBy", c.me.id).put("expiresAt", java.time.Instant.now().plusSeconds(120).toString())
        }
        s.route("DELETE", "/api/v1/sync/nodes/{id}/lock") { c ->
            val n = owned(c, c.param("id"))
            if (n.lockedBy == c.me.id) n.lockedBy = null
            JSONObject()
        }
    }

    companion object {
        const val PAGE_LINES = 500
    }
}
