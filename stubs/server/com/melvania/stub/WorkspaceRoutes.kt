/* Stand-in server (see StubServer.kt): workspaces, their desktop host, the cloud-space policy. */
package com.melvania.stub

import org.json.JSONObject

class Workspace(val id: String, val ownerId: String, var name: String, var description: String, val storageMode: String) {
    var agentEnabled = true
    /** The desktop that hosts the files; null while none is online. */
    var hostDeviceId: String? = null
    var hostDeviceName: String? = null
    val createdAt = now()
    var updatedAt = createdAt
    /** Advances on every change of the files, as the sync cursor. */
    var cursor = 0L
}

class WorkspaceRoutes(private val s: StubServer) : Area {
    val all = linkedMapOf<String, Workspace>()

    override fun reset() = all.clear()

    /** The caller's workspace, or 404 (another account's counts as missing). */
    fun owned(c: Call, id: String): Workspace =
        all[id]?.takeIf { it.ownerId == c.me.id } ?: throw Fail(404, "WORKSPACE_NOT_FOUND", "空间不存在或已被删除")

    /** Test and start hook: a workspace of the account, as if made in the app. */
    fun create(owner: Account, name: String, storageMode: String = "cloud", description: String = ""): Workspace = synchronized(s) {
        Workspace(s.newId("ws"), owner.id, name, description, storageMode).also { all[it.id] = it }
    }

    /** Test hook: a desktop comes online as this workspace's host (null takes it offline). */
    fun attachHost(ws: Workspace, deviceName: String?) = synchronized(s) {
        ws.hostDeviceId = deviceName?.let { "dev-" + it.hashCode().toUInt() }
        ws.hostDeviceName = deviceName
        s.realtime.publish(ws.ownerId, "host.changed", JSONObject().put("workspaceId", ws.id).put("hostDeviceId", ws.hostDeviceId ?: JSONObject.NULL), ws.id)
    }

    private fun cloudAllowed(a: Account) = s.home.entitlements(a).getJSONObject("cloud.space").getBoolean("bool")

    fun json(w: Workspace) = JSONObject()
        .put("id", w.id).put("name", w.name).put("description", w.description)
        .put("storageMode", w.storageMode).put("agentEnabled", w.agentEnabled)
        .put("hostOnline", w.hostDeviceId != null)
        .put("hostDeviceId", w.hostDeviceId ?: JSONObject.NULL).put("hostDeviceName", w.hostDeviceName ?: JSONObject.NULL)
        .put("nodeCount", s.nodes.inWorkspace(w.id).count { !it.isDir })
        .put("createdAt", w.createdAt).put("updatedAt", w.updatedAt)

    init {
        s.route("GET", "/api/v1/workspaces") { c ->
            val mine = all.values.filter { it.ownerId == c.me.id }
            val size = c.query["PageSize"]?.toIntOrNull() ?: 50
            val page = c.query["Page"]?.toIntOrNull() ?: 1
            JSONObject().put("items", jsonArray(mine.drop((page - 1) * size).take(size).map(::json))).put("total", mine.size)
        }
        // Cloud spaces come with the plan's cloud.space entitlement (Ultra); the free plan has none.
        s.route("GET", "/api/v1/workspaces/cloud-policy") { c ->
            val used = all.values.filter { it.ownerId == c.me.id && it.storageMode == "cloud" }
                .sumOf { w -> s.nodes.inWorkspace(w.id).sumOf { it.bytes.size.toLong() } }
            JSONObject().put("allowed", cloudAllowed(c.me)).put("createEnabled", true).put("consentVersion", "2026-01")
                .put("fileMaxBytes", 20L * 1024 * 1024).put("capacityBytes", 1024L * 1024 * 1024).put("usedBytes", used)
                .put("fileTypes", jsonArray(listOf(".md", ".txt")))
        }
        s.route("POST", "/api/v1/workspaces") { c ->
            val name = c.json.optString("name").trim()
            if (name.isEmpty()) throw Fail(400, "NAME_REQUIRED", "请填写空间名称")
            val mode = c.json.optString("storageMode").ifEmpty { "local" }
            if (mode == "cloud" && c.json.optString("cloudConsentVersion").isEmpty()) throw Fail(400, "CLOUD_CONSENT_REQUIRED", "请先同意云端存储说明")
            if (mode == "cloud" && !cloudAllowed(c.me)) throw Fail(403, "PLAN_REQUIRED", "云空间需要 Ultra 版")
            if (all.values.any { it.ownerId == c.me.id && it.name == name }) throw Fail(409, "WORKSPACE_EXISTS", "已有同名空间")
            json(Workspace(s.newId("ws"), c.me.id, name, c.json.optString("description"), mode).also { all[it.id] = it })
        }
        s.route("PATCH", "/api/v1/workspaces/{id}") { c ->
            val w = owned(c, c.param("id"))
            if (c.json.has("description")) w.description = c.json.optString("description")
            if (c.json.has("agentEnabled")) w.agentEnabled = c.json.optBoolean("agentEnabled")
            w.updatedAt = now()
            json(w)
        }
        s.route("DELETE", "/api/v1/workspaces/{id}") { c ->
            val w = owned(c, c.param("id"))
            all.remove(w.id)
            s.nodes.dropWorkspace(w.id)
            s.annotations.dropWorkspace(w.id)
            JSONObject().put("deleted", true)
        }
        s.route("GET", "/api/v1/workspaces/{id}/stats") { c ->
            val w = owned(c, c.param("id"))
            val files = s.nodes.inWorkspace(w.id).filter { !it.isDir }
            JSONObject().put("fileCount", files.size).put("totalBytes", files.sumOf { it.bytes.size.toLong() })
                .put("annotationCount", s.annotations.inWorkspace(w.id).size)
                .put("openAnnotationCount", s.annotations.inWorkspace(w.id).count { it.status != "resolved" })
        }
    }
}
