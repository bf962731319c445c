package com.melvania.mobile

import android.content.Context
import android.net.Uri
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class Api(private val ctx: Context) {

    /** POST /api/v1/auth/register — 注册账号，附带本机设备信息 */
    fun register(email: String, password: String, nickname: String): JSONObject =
        call("POST", "/api/v1/auth/register", JSONObject()
            .put("email", email).put("password", password).put("nickname", nickname)
            .put("device", deviceJson()), cache = false)

    fun profile(): JSONObject = call("GET", "/api/v1/me/profile")
    fun devices(): JSONObject = call("GET", "/api/v1/devices")
    fun revokeDevice(id: String): JSONObject = call("DELETE", "/api/v1/devices/$id")
    fun entitlements(): JSONObject = call("GET", "/api/v1/entitlements")
    /** 订阅总览 */
    fun subscriptionOverview(): JSONObject = call("GET", "/api/v1/me/subscription")
    /** 套餐列表 */
    fun publicPlans(): JSONObject = call("GET", "/api/v1/plans")
    /** 兑换 license 码 */
    fun redeemLicense(code: String): JSONObject =
        call("POST", "/api/v1/licenses/redeem", JSONObject().put("code", code))
    fun latestRelease(): JSONObject = call("GET", "/api/v1/app/latest?platform=android", cache = false)

    fun workspaces(): JSONArray {
        val r = call("GET", "/api/v1/workspaces?Page=1&PageSize=50")
        // Accepts either the items or the data field. Only the first 50 workspaces are requested.
        return r.optJSONArray("items") ?: r.optJSONArray("data") ?: JSONArray()
    }

    /** 云端空间策略 */
    fun cloudSpacePolicy(): JSONObject = call("GET", "/api/v1/workspaces/cloud-policy")

    /** 创建工作区；storageMode=cloud 时带上云端同意版本 cloudConsentVersion */
    fun createWorkspace(name: String, description: String? = null,
                        storageMode: String = "local", cloudConsentVersion: String? = null): JSONObject {
        val body = JSONObject().put("name", name)
        // A blank description is omitted on create. updateWorkspace, by contrast, sends any
        // non-null value, including an empty one.
        if (!description.isNullOrBlank()) body.put("description", description)
        if (storageMode == "cloud")
            // If cloudConsentVersion is null, org.json's put drops the key instead of sending
            // null.
            body.put("storageMode", "cloud").put("cloudConsentVersion", cloudConsentVersion)
        return call("POST", "/api/v1/workspaces", body, true)
    }

    fun updateWorkspace(id: String, description: String? = null, agentEnabled: Boolean? = null): JSONObject {
        val body = JSONObject()
        if (description != null) body.put("description", description)
        if (agentEnabled != null) body.put("agentEnabled", agentEnabled)
        return call("PATCH", "/api/v1/workspaces/$id", body)
    }

    fun deleteWorkspace(id: String): JSONObject = call("DELETE", "/api/v1/workspaces/$id")
    fun workspaceStats(id: String): JSONObject = call("GET", "/api/v1/workspaces/$id/stats")

    /** 文件夹下的节点（最多 500 个）；path 为空时不带 path，search 非空时按关键词过滤 */
    fun children(workspaceId: String, path: String, search: String? = null): JSONArray {
        // An empty path lists the workspace root, and a non-empty path is URL-encoded.
        val base = if (path.isEmpty())
            "/api/v1/sync/nodes?workspaceId=$workspaceId&limit=500"
        else
            "/api/v1/sync/nodes?workspaceId=$workspaceId&path=${Uri.encode(path)}&limit=500"
        // A blank search is ignored and the results are left unfiltered.
        val q = if (!search.isNullOrBlank()) "&search=${Uri.encode(search)}" else ""
        return callArray("GET", base + q)
    }

    /** 新建文件夹 */
    fun createDir(workspaceId: String, path: String): JSONObject =
        call("POST", "/api/v1/sync/nodes/dir",
            JSONObject().put("workspaceId", workspaceId).put("path", path), true)

    companion object {
        // 助手配置请求的读超时放宽到 120 秒
        private val assistantSettingsHttp = http.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
    }

    /** 专属助手配置 */
    fun assistantSettings(workspaceId: String, request: JSONObject): JSONObject =
        call("POST", "/api/v1/private/workspaces/$workspaceId/assistant-settings", request, client = assistantSettingsHttp)

    /** 模型预设：返回 matched，没有则为 null */
    fun assistantPreset(id: String, baseUrl: String): JSONObject? =
        call("GET",
            "/api/v1/model-presets?model=${Uri.encode(id)}" +
                if (baseUrl.isBlank()) "" else "&baseUrl=${Uri.encode(baseUrl)}"
        ).optJSONObject("matched")

    // ── AI Gateway：REST API Key 与调用用量 ──
    fun gatewayKeys(): JSONArray = callArray("GET", "/api/v1/agent-gateway/keys")
    fun gatewayUsage(): JSONObject = call("GET", "/api/v1/agent-gateway/usage?days=7")
    fun revokeGatewayKey(id: String): JSONObject = call("DELETE", "/api/v1/agent-gateway/keys/$id")

    /**
     * 新建文件：以 createOnly 保存，不覆盖已有文件。
     * 宿主返回 VERSION_CONFLICT（文件已存在）时抛成 FILE_EXISTS，界面据此提示「同名文件已存在」
     */
    fun createFile(workspaceId: String, path: String, text: String): JSONObject {
        // The operationId combines the current milliseconds with a random three-digit suffix, so
        // each create call is a separate operation.
        val body = JSONObject().put("path", path).put("text", text).put("createOnly", true)
            .put("operationId", "create-${System.currentTimeMillis()}-${(100..999).random()}")
        try { return saveWorkspaceFile(workspaceId, body) }
        catch (e: ApiException) {
            // createOnly makes an existing file surface as VERSION_CONFLICT, from either the host
            // or the cloud path. It is renamed so the UI can tell it apart from an edit conflict.
            if (e.code == "VERSION_CONFLICT")
                throw ApiException("FILE_EXISTS", e.message ?: "同名文件已经存在", e.detail)
            throw e
        }
    }

    /**
     * 保存文件：先写宿主电脑（via=host）；空间没有在线宿主（CLOUD_SPACE_NO_HOST）时改存云端（via=cloud）。
     * overwrite 时先取云端最新 sha256 作为 baseVersion
     */
    private fun saveWorkspaceFile(workspaceId: String, body: JSONObject, overwrite: Boolean = false): JSONObject =
        try {
            // via tells the caller which store accepted the save.
            call("POST", "/api/v1/private/workspaces/$workspaceId/files/save", body).put("via", "host")
        } catch (e: ApiException) {
            // Only a missing online host falls back to cloud storage. Every other error reaches
            // the caller unchanged.
            if (e.code != "CLOUD_SPACE_NO_HOST") throw e
            if (overwrite) {
                // 覆盖时以云端最新版本作为 baseVersion
                val path = Uri.encode(body.getString("path"))
                // optString returns "null" for a JSON null, so that value counts as missing, just
                // like a blank one.
                val latest = call("GET", "/api/v1/sync/nodes/by-path?workspaceId=$workspaceId&path=$path")
                    .optString("sha256").takeIf { it.isNotBlank() && it != "null" }
                    ?: throw ApiException("VERSION_CONFLICT", "无法读取文件的最新版本，请重新载入")
                // Replaces any baseVersion the caller sent, so an overwrite is checked against the
                // cloud's latest version.
                body.put("baseVersion", latest)
            }
            call("POST", "/api/v1/workspaces/$workspaceId/cloud/files/save", body).put("via", "cloud")
        }

    /** 重命名 / 移动节点 */
    fun moveNode(nodeId: String, newPath: String): JSONObject =
        call("POST", "/api/v1/sync/move", JSONObject().put("nodeId", nodeId).put("newPath", newPath))

    /** 批量删除节点 */
    fun deleteNodes(nodeIds: List<String>): JSONObject =
        call("POST", "/api/v1/sync/delete", JSONObject().put("nodeIds", JSONArray().also { a -> nodeIds.forEach { a.put(it) } }))


    /** 读取节点文本（第一页） */
    fun nodeText(nodeId: String): JSONObject =
        call("GET", "/api/v1/sync/nodes/$nodeId/text?fromLine=1&toLine=0")

    /** 拉取整段文本：合并全部 truncated 分页（续页带上 revisionId），最多续读 200 页 */
    fun nodeTextAll(nodeId: String): JSONObject {
        val first = nodeText(nodeId)
        val all = JSONArray()
        fun take(page: JSONObject) {
            // A page without lines adds nothing.
            val lines = page.optJSONArray("lines") ?: return
            for (i in 0 until lines.length()) all.put(lines.get(i))
        }
        take(first)
        val rev = first.optString("revisionId")
        var page = first
        repeat(200) { // 安全上限：最多续读 200 页
            // Stops once a page is not truncated or has no lines. The first response is returned
            // with its lines replaced by every merged line and truncated set to false.
            if (!page.optBoolean("truncated") || (page.optJSONArray("lines")?.length() ?: 0) <= 0) return first.put("lines", all).put("truncated", false)
            // The next page starts after this page's last line: toLine if present, otherwise the n
            // of the last line. With toLine 500 the next request asks for fromLine=501.
            val next = page.optInt("toLine", page.getJSONArray("lines").let { it.getJSONObject(it.length() - 1).optInt("n") }) // 本页末行：toLine，缺省取最后一行的行号
            // Follow-up pages carry the first page's revisionId, so lines from different revisions
            // are not mixed.
            page = call("GET", "/api/v1/sync/nodes/$nodeId/text?fromLine=${next + 1}&toLine=0" + if (rev.isNotEmpty()) "&revisionId=$rev" else "")
            take(page)
        }
        // Reached only after 200 follow-up pages. The result is still marked truncated=false here.
        return first.put("lines", all).put("truncated", false)
    }

    /** 读取整文件的纯文本（合并全部分页，续页带上 revisionId），连同 revisionId / revNo / 行数 / sha256 */
    fun fullText(nodeId: String): FullText {
        val first = nodeText(nodeId)
        val out = java.util.ArrayList<String>()
        fun take(page: JSONObject) {
            val lines = page.optJSONArray("lines") ?: return
            for (i in 0 until lines.length()) out.add(lines.getJSONObject(i).optString("text"))
        }
        take(first)
        val rev = first.optString("revisionId")
        var page = first
        repeat(200) { // 安全上限：最多续读 200 页
            if (!page.optBoolean("truncated") || (page.optJSONArray("lines")?.length() ?: 0) <= 0)
                // Missing revisionId or sha256 become null, and a missing revNo becomes 0. The
                // line count is the number of merged lines, and the text is joined with "\n".
                return FullText(out.joinToString("\n"), rev.takeIf { it.isNotEmpty() }, first.optInt("revNo"), out.size, first.optString("sha256").takeIf { it.isNotEmpty() })
            val next = page.optInt("toLine", page.getJSONArray("lines").let { it.getJSONObject(it.length() - 1).optInt("n") }) // 本页末行：toLine，缺省取最后一行的行号
            page = call("GET", "/api/v1/sync/nodes/$nodeId/text?fromLine=${next + 1}&toLine=0" + if (rev.isNotEmpty()) "&revisionId=$rev" else "")
            take(page)
        }
        return FullText(out.joinToString("\n"), rev.takeIf { it.isNotEmpty() }, first.optInt("revNo"), out.size, first.optString("sha256").takeIf { it.isNotEmpty() })
    }

    /** 保存文本；baseVersion 非空时带上做版本校验；toUtf8 时改存 UTF-8，否则保持原编码 */
    fun saveText(workspaceId: String, path: String, text: String, baseVersion: String?, toUtf8: Boolean = false, overwrite: Boolean = false): JSONObject {
        // A fresh UUID on every call means a repeated save is sent as a new operation.
        val body = JSONObject().put("path", path).put("text", text)
            .put("encoding", if (toUtf8) "utf-8" else "keep").put("operationId", UUID.randomUUID().toString())
        // A blank baseVersion is left out, so the save is sent without a version check.
        if (!baseVersion.isNullOrBlank()) body.put("baseVersion", baseVersion)
        return saveWorkspaceFile(workspaceId, body, overwrite)
    }

    /** 申请编辑锁 */
    fun acquireLock(nodeId: String): JSONObject = call("POST", "/api/v1/sync/nodes/$nodeId/lock")
    fun renewLock(nodeId: String): JSONObject = call("POST", "/api/v1/sync/nodes/$nodeId/lock/renew")
    fun releaseLock(nodeId: String): JSONObject = call("DELETE", "/api/v1/sync/nodes/$nodeId/lock")

    /** 文件的标注（最多 200 条） */
    fun fileAnnotations(fileId: String): JSONArray =
        call("GET", "/api/v1/annotations?fileId=$fileId&limit=200").optJSONArray("items") ?: JSONArray()

    /** 文件标注的一页（100 条），cursor 续页 */
    fun fileAnnotationsPage(fileId: String, cursor: String? = null): JSONObject =
        call("GET", "/api/v1/annotations?fileId=$fileId&limit=100" + (if (cursor != null) "&cursor=${Uri.encode(cursor)}" else ""))

    /** 「我的任务」：按 status 查询（最多 100 条） */
    fun myAnnotations(status: String?): JSONArray =
        myAnnotationsPage(status, null, 100).optJSONArray("items") ?: JSONArray()

    /** 「我的任务」一页，cursor 续页 */
    fun myAnnotationsPage(status: String?, cursor: String?, limit: Int = 30): JSONObject {
        val q = buildString {
            append("/api/v1/me/annotations?limit=$limit")
            if (!status.isNullOrBlank()) append("&status=$status")
            if (!cursor.isNullOrBlank()) append("&cursor=" + Uri.encode(cursor))
        }
        return call("GET", q)
    }

}
