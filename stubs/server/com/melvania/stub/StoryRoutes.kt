/*
 * Stand-in server (see StubServer.kt): a book's story hooks (list by workspace and status, create,
 * patch, plant / resolve / abandon / reopen, delete).
 */
package com.melvania.stub

import org.json.JSONObject

class StoryRoutes(private val s: StubServer) : Area {
    /** hook id → hook as stored (JSON in the shape the app reads). */
    val hooks = linkedMapOf<String, JSONObject>()

    override fun reset() = hooks.clear()

    private fun owned(c: Call, id: String): JSONObject {
        val h = hooks[id] ?: throw Fail(404, "HOOK_NOT_FOUND", "伏笔不存在或已被删除")
        s.workspaces.owned(c, h.getString("workspaceId"))
        return h
    }

    private fun copy(from: JSONObject, to: JSONObject, keys: List<String>) {
        for (k in keys) if (from.has(k)) to.put(k, from.get(k))
    }

    /** Moves a hook from one of [from] to [to]; any other state is refused. */
    private fun transition(c: Call, from: Set<String>, to: String, fill: (JSONObject) -> Unit = {}): JSONObject {
        val h = owned(c, c.param("id"))
        if (h.optString("status") !in from) throw Fail(409, "INVALID_TRANSITION", "这条伏笔当前状态不能这样改")
        h.put("status", to).put("updatedAt", now())
        fill(h)
        return h
    }

    init {
        s.route("GET", "/api/v1/hooks") { c ->
            val ws = s.workspaces.owned(c, c.query["workspaceId"].orEmpty())
            val status = c.query["status"].orEmpty()
            JSONObject().put("items", jsonArray(hooks.values.filter {
                it.getString("workspaceId") == ws.id && (status.isEmpty() || it.optString("status") == status)
            }))
        }
        s.route("POST", "/api/v1/hooks") { c ->
            val ws = s.workspaces.owned(c, c.json.optString("workspaceId"))
            val title = c.json.optString("title").trim()
            if (title.isEmpty()) throw Fail(400, "TITLE_REQUIRED", "伏笔名不能为空")
            val h = JSONObject().put("id", s.newId("hook")).put("workspaceId", ws.id).put("title", title)
                .put("detail", "").put("kind", "plot").put("priority", 2).put("readerQuestion", "")
                .put("status", if (c.json.optString("status") == "planned") "planned" else "planted")
                .put("createdAt", now()).put("updatedAt", now())
            copy(c.json, h, listOf("detail", "plantedPath", "plantedChapter", "dueChapter", "notes", "kind", "readerQuestion", "priority"))
            hooks[h.getString("id")] = h
            h
        }
        s.route("PATCH", "/api/v1/hooks/{id}") { c ->
            val h = owned(c, c.param("id"))
            copy(c.json, h, listOf("title", "detail", "plantedChapter", "dueChapter", "notes", "kind", "readerQuestion", "priority", "lastAdvancedChapter"))
            h.put("updatedAt", now())
        }
        s.route("POST", "/api/v1/hooks/{id}/plant") { c ->
            transition(c, setOf("planned"), "planted") { copy(c.json, it, listOf("plantedPath", "plantedChapter")) }
        }
        s.route("POST", "/api/v1/hooks/{id}/resolve") { c ->
            transition(c, setOf("planted"), "resolved") { copy(c.json, it, listOf("resolvedPath", "resolvedChapter")) }
        }
        s.route("POST", "/api/v1/hooks/{id}/abandon") { c ->
            transition(c, setOf("planned", "planted"), "abandoned") { h -> c.json.optString("reason").takeIf { it.isNotBlank() }?.let { h.put("notes", it) } }
        }
        s.route("POST", "/api/v1/hooks/{id}/reopen") { c ->
            transition(c, setOf("resolved", "abandoned"), "planted") { it.remove("resolvedPath"); it.remove("resolvedChapter") }
        }
        s.route("DELETE", "/api/v1/hooks/{id}") { c ->
            hooks.remove(owned(c, c.param("id")).getString("id"))
            JSONObject().put("deleted", true)
        }
    }
}
