/*
 * Stand-in server (see StubServer.kt): book profiles (one per workspace, last write time wins),
 * the cloud book cover of a cloud space (with its base-version check), the plan-preset and
 * prompt libraries.
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class BookRoutes(private val s: StubServer) : Area {
    /** workspaceId → profile as last written. */
    val profiles = linkedMapOf<String, JSONObject>()

    override fun reset() = profiles.clear()

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, v) } }

    /** The libraries the server hands out: the genres with their default preset, and prompt units. */
    private val planPresets = obj("version" to "2026.12", "payload" to obj(
        "genres" to jsonArray(listOf("玄幻", "仙侠", "都市", "悬疑", "科幻", "言情", "历史", "其他").map { obj("name" to it, "defaultPreset" to "classic") }),
        "presets" to jsonArray(listOf(obj("id" to "classic", "title" to "经典升级流", "summary" to "主角逐级成长", "genres" to JSONArray(listOf("玄幻", "仙侠"))))),
    ))
    private val promptLibrary = obj("version" to "2026.12", "payload" to obj("units" to jsonArray(listOf(
        obj("key" to "chapter.draft", "title" to "正文初稿", "group" to "正文", "note" to "逐章写作的初稿提示词", "selectable" to true,
            "variants" to jsonArray(listOf(
                obj("id" to "default", "title" to "默认", "note" to "", "body" to "按细纲写本章正文。"),
                obj("id" to "dense", "title" to "紧凑", "note" to "少铺垫", "body" to "按细纲写本章正文，节奏紧凑。"),
            ))),
    ))))

    init {
        s.route("GET", "/api/v1/book-profiles") { c ->
            val mine = s.workspaces.all.values.filter { it.ownerId == c.me.id }.mapNotNull { profiles[it.id] }
            JSONObject().put("items", jsonArray(mine))
        }
        s.route("GET", "/api/v1/book-profiles/{id}") { c ->
            profiles[s.workspaces.owned(c, c.param("id")).id] ?: throw Fail(404, "PROFILE_NOT_FOUND", "这本书还没有档案")
        }
        // A write older than (or as old as) the stored one is not applied: the stored one comes back.
        s.route("PUT", "/api/v1/book-profiles/{id}") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            val old = profiles[ws.id]
            val at = c.json.optLong("updatedAt", 0L)
            if (old != null && at <= old.optLong("updatedAt")) return@route JSONObject(old.toString()).put("applied", false)
            val next = JSONObject(c.json.toString()).put("workspaceId", ws.id).put("updatedAt", at)
            profiles[ws.id] = next
            JSONObject(next.toString()).put("applied", true)
        }
        s.route("GET", "/api/v1/plan-presets") { _ -> planPresets }
        s.route("GET", "/api/v1/prompt-library") { _ -> promptLibrary }
        // The cover of a cloud book lives in its space as 写作任务/书籍封面.png; the base version is
        // the sha256 of the cover the phone last read, or empty when it read none.
        s.route("PUT", "/api/v1/workspaces/{id}/cloud/book-cover") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            if (ws.storageMode != "cloud") throw Fail(409, "NOT_CLOUD_SPACE", "这个空间不是云空间")
            val base = c.header("X-MelvaNia-Base-Version") ?: throw Fail(400, "BASE_VERSION_REQUIRED", "缺少封面版本")
            val current = s.nodes.find(ws.id, COVER_PATH)?.sha256.orEmpty()
            if (base != current) throw Fail(409, "VERSION_CONFLICT", "封面已在别处更新，请重新读取后再保存", JSONObject().put("currentVersion", current))
            if (c.bytes.isEmpty()) throw Fail(400, "EMPTY_COVER", "封面是空的")
            val n = s.nodes.write(ws.id, COVER_PATH, c.bytes)
            JSONObject().put("version", n.sha256).put("nodeId", n.id).put("size", n.bytes.size)
        }
    }

    companion object {
        const val COVER_PATH = "写作任务/书籍封面.png"
    }
}
