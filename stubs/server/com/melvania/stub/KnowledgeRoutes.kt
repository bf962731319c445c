/*
 * Stand-in server (see StubServer.kt): knowledge bases and their entries (own, official,
 * subscriptions, search, batch import with its limits, inject preview) and the user's Skill packs.
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class KnowledgeRoutes(private val s: StubServer) : Area {
    class Base(val id: String, val ownerId: String?, var name: String, val kind: String, val workspaceId: String?) {
        val subscribers = mutableSetOf<String>()
        val createdAt = now()
    }

    class Entry(val id: String, val baseId: String, var title: String, var category: String, var content: String, val sourcePath: String, val sourceKind: String) {
        var tags: List<String> = emptyList()
        var aliases: List<String> = emptyList()
        var enabled = true
        var updatedAt = now()
    }

    private class Skill(val id: String, val ownerId: String, val key: String, var pack: JSONObject) {
        var updatedAt = now()
    }

    private val bases = linkedMapOf<String, Base>()
    private val entries = linkedMapOf<String, Entry>()
    private val skills = linkedMapOf<String, Skill>()

    override fun reset() {
        bases.clear(); entries.clear(); skills.clear()
    }

    /**
     * Test hook: a reference base of this account, or with no owner an official base open for
     * subscription, with entries given as title to content.
     */
    fun addBase(ownerId: String?, name: String, vararg items: Pair<String, String>): String = synchronized(s) {
        val base = Base(s.newId("kb"), ownerId, name, if (ownerId == null) "official" else "reference", null).also { bases[it.id] = it }
        items.forEach { (title, content) -> addEntry(base, title, "method", content, "", "manual") }
        base.id
    }

    /** Test hook: the entries of a base as the server keeps them. */
    fun entriesOf(baseId: String): List<Entry> = synchronized(s) { entries.values.filter { it.baseId == baseId } }

    /** Test hook: the id of the account's base with this name. */
    fun baseIdNamed(name: String): String? = synchronized(s) { bases.values.firstOrNull { it.name == name }?.id }

    /** The name of the base holding an entry imported from this source path, if any. */
    fun baseNameOfSource(ownerId: String, sourcePath: String): String? = entries.values
        .firstOrNull { it.sourcePath == sourcePath && bases[it.baseId]?.ownerId == ownerId }?.let { bases[it.baseId]?.name }

    private fun addEntry(base: Base, title: String, category: String, content: String, sourcePath: String, sourceKind: String): Entry =
        Entry(s.newId("ke"), base.id, title, category, content, sourcePath, sourceKind).also { entries[it.id] = it }

    private fun readable(base: Base, me: Account) = base.ownerId == me.id || base.kind == "official"

    private fun base(c: Call, id: String, own: Boolean): Base {
        val b = bases[id]?.takeIf { readable(it, c.me) } ?: throw Fail(404, "NOT_FOUND", "知识库不存在")
        if (own && b.ownerId != c.me.id) throw Fail(403, "FORBIDDEN", "只能修改自己的知识库")
        return b
    }

    private fun entry(c: Call, own: Boolean): Entry {
        val e = entries[c.param("id")] ?: throw Fail(404, "NOT_FOUND", "条目不存在或已被删除")
        base(c, e.baseId, own)
        return e
    }

    private fun baseJson(b: Base, me: Account) = JSONObject().put("id", b.id).put("name", b.name).put("kind", b.kind)
        .put("workspaceId", b.workspaceId ?: JSONObject.NULL).put("isOwn", b.ownerId == me.id).put("enabled", true)
        .put("entryCount", entries.values.count { it.baseId == b.id && it.enabled })
        .put("subscribed", me.id in b.subscribers).put("ownerName", if (b.ownerId == null) "MelvaNia" else me.nickname)
        .put("createdAt", b.createdAt)

    private fun summary(e: Entry) = JSONObject().put("id", e.id).put("baseId", e.baseId).put("title", e.title)
        .put("category", e.category).put("contentBytes", e.content.toByteArray(Charsets.UTF_8).size)
        .put("sourceKind", e.sourceKind).put("sourcePath", e.sourcePath).put("enabled", e.enabled)
        .put("snippet", e.content.replace(Regex("\\s+"), " ").trim().take(80)).put("tags", jsonArray(e.tags))
        .put("updatedAt", e.updatedAt)

    private fun full(e: Entry) = summary(e).put("content", e.content).put("aliases", jsonArray(e.aliases))
        .put("baseName", bases[e.baseId]?.name.orEmpty())

    private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.filter { it.isNotBlank() }

    private fun matches(e: Entry, terms: List<String>) = terms.any { t ->
        (listOf(e.title, e.content) + e.aliases + e.tags).any { it.contains(t, ignoreCase = true) }
    }

    init {
        s.route("GET", "/api/v1/knowledge/bases") { c ->
            val mine = bases.values.filter { it.ownerId == c.me.id || c.me.id in it.subscribers }
            JSONObject().put("items", jsonArray(mine.map { baseJson(it, c.me) }))
        }
        s.route("POST", "/api/v1/knowledge/bases") { c ->
            val name = c.json.optString("name").trim()
            val kind = c.json.optString("kind", "reference")
            if (name.isEmpty() || name.length > 128) throw Fail(400, "INVALID_NAME", "名称不能为空，且不超过 128 字")
            if (kind != "reference" && kind != "canon") throw Fail(400, "INVALID_KIND", "不支持的知识库类型")
            val ws = c.json.optString("workspaceId").ifBlank { null }
            if (kind == "canon" && ws == null) throw Fail(400, "WORKSPACE_REQUIRED", "设定集需要所属的书")
            val b = Base(s.newId("kb"), c.me.id, name, kind, ws).also { bases[it.id] = it }
            baseJson(b, c.me)
        }
        s.route("GET", "/api/v1/knowledge/official-bases") { c ->
            JSONObject().put("items", jsonArray(bases.values.filter { it.kind == "official" }.map { baseJson(it, c.me) }))
        }
        s.route("POST", "/api/v1/knowledge/bases/{id}/subscribe") { c ->
            val b = base(c, c.param("id"), own = false)
            if (b.kind != "official") throw Fail(400, "NOT_OFFICIAL", "只能订阅官方知识库")
            b.subscribers += c.me.id
            baseJson(b, c.me)
        }
        s.route("DELETE", "/api/v1/knowledge/bases/{id}/subscribe") { c ->
            val b = base(c, c.param("id"), own = false)
            b.subscribers -= c.me.id
            baseJson(b, c.me)
        }
        s.route("GET", "/api/v1/knowledge/bases/{id}/entries") { c ->
            val b = base(c, c.param("id"), own = false)
            val all = c.query["includeDisabled"] == "true"
            JSONObject().put("items", jsonArray(entries.values.filter { it.baseId == b.id && (all || it.enabled) }.map(::summary)))
        }
        s.route("POST", "/api/v1/knowledge/bases/{id}/entries/import") { c ->
            val b = base(c, c.param("id"), own = true)
            val items = c.json.optJSONArray("items") ?: throw Fail(400, "INVALID_ITEMS", "缺少导入条目")
            if (items.length() > 50) throw Fail(400, "TOO_MANY_ITEMS", "每批最多 50 条")
            val list = (0 until items.length()).map { items.getJSONObject(it) }
            if (list.sumOf { it.optString("content").toByteArray(Charsets.UTF_8).size } > 3 * 1024 * 1024)
                throw Fail(413, "PAYLOAD_TOO_LARGE", "每批正文不超过 3 MiB")
            if (list.any { it.optString("title").isBlank() || it.optString("title").length > 256 || it.optString("content").isBlank() })
                throw Fail(400, "INVALID_ITEM", "条目需要标题（不超过 256 字）和正文")
            var created = 0; var updated = 0
            for (o in list) {
                val path = o.optString("sourcePath")
                val e = entries.values.firstOrNull { path.isNotBlank() && it.baseId == b.id && it.sourcePath == path }
                    ?.also { updated++ }
                    ?: addEntry(b, "", "", "", path, "import").also { created++ }
                e.title = o.getString("title"); e.category = o.optString("category", "method"); e.content = o.getString("content")
                e.aliases = strings(o.optJSONArray("aliases")); e.tags = strings(o.optJSONArray("tags")); e.updatedAt = now()
            }
            JSONObject().put("created", created).put("updated", updated)
        }
        s.route("POST", "/api/v1/knowledge/entries") { c ->
            val b = base(c, c.json.optString("baseId"), own = true)
            val title = c.json.optString("title").trim()
            if (title.isEmpty()) throw Fail(400, "INVALID_TITLE", "标题不能为空")
            full(addEntry(b, title, c.json.optString("category", "method"), c.json.optString("content"), "", "manual")
                .also { it.tags = strings(c.json.optJSONArray("tags")) })
        }
        // 本书设定集：建一个 canon 知识库，或在其中加条目；都回 {"base": …}
        s.route("POST", "/api/workspaces/{id}/book-canon") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            val name = c.json.optString("name").trim().ifEmpty { throw Fail(400, "INVALID_NAME", "名称不能为空") }
            JSONObject().put("base", baseJson(Base(s.newId("kb"), c.me.id, name, "canon", ws.id).also { bases[it.id] = it }, c.me))
        }
        s.route("POST", "/api/workspaces/{id}/book-canon/{baseId}/entries") { c ->
            val b = base(c, c.param("baseId"), own = true).takeIf { it.kind == "canon" && it.workspaceId == c.param("id") }
                ?: throw Fail(404, "NOT_FOUND", "设定集不存在")
            val title = c.json.optString("title").trim().ifEmpty { throw Fail(400, "INVALID_TITLE", "标题不能为空") }
            addEntry(b, title, c.json.optString("category"), c.json.optString("content"), "", "manual")
            JSONObject().put("base", baseJson(b, c.me))
        }
        s.route("GET", "/api/v1/knowledge/entries/{id}") { c -> full(entry(c, own = false)) }
        s.route("PATCH", "/api/v1/knowledge/entries/{id}") { c ->
            val e = entry(c, own = true)
            val j = c.json
            if (j.has("title")) e.title = j.getString("title").trim().ifEmpty { throw Fail(400, "INVALID_TITLE", "标题不能为空") }
            if (j.has("content")) e.content = j.getString("content")
            if (j.has("category")) e.category = j.getString("category")
            if (j.has("tags")) e.tags = strings(j.getJSONArray("tags"))
            e.updatedAt = now()
            full(e)
        }
        s.route("DELETE", "/api/v1/knowledge/entries/{id}") { c ->
            entries.remove(entry(c, own = true).id)
            JSONObject()
        }
        s.route("GET", "/api/v1/knowledge/search") { c ->
            val b = base(c, c.query["baseId"].orEmpty(), own = false)
            val q = c.query["q"].orEmpty().trim()
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            val found = entries.values.filter { it.baseId == b.id && it.enabled && q.isNotEmpty() && matches(it, listOf(q)) }
            JSONObject().put("items", jsonArray(found.take(limit).map(::summary)))
        }
        // 写作前预览会注入哪些条目：本人的参考库、订阅的官方库、这本书的设定集里命中查询词的。
        s.route("POST", "/api/v1/knowledge/inject-preview") { c ->
            val ws = c.json.optString("workspaceId")
            val terms = c.json.optString("query").split(Regex("\\s+")).filter { it.isNotBlank() }
            val usable = bases.values.filter {
                (it.ownerId == c.me.id && (it.kind == "reference" || it.workspaceId == ws)) || c.me.id in it.subscribers
            }.map { it.id }.toSet()
            val hits = entries.values.filter { it.baseId in usable && it.enabled && matches(it, terms) }.take(8)
            JSONObject().put("stage", c.json.optString("stage")).put("chars", hits.sumOf { it.content.length })
                .put("items", jsonArray(hits.map { JSONObject().put("entryId", it.id).put("title", it.title).put("category", it.category)
                    .put("baseName", bases[it.baseId]?.name.orEmpty()).put("chars", it.content.length).put("selected", true) }))
        }

        s.route("GET", "/api/v1/skills") { c ->
            JSONObject().put("items", jsonArray(skills.values.filter { it.ownerId == c.me.id }.map { sk ->
                JSONObject().put("id", sk.id).put("skillKey", sk.key).put("name", sk.pack.optString("name"))
                    .put("description", sk.pack.optString("description")).put("enabled", true)
                    .put("referenceCount", sk.pack.optJSONArray("references")?.length() ?: 0).put("updatedAt", sk.updatedAt)
            }))
        }
        s.route("POST", "/api/v1/skills") { c ->
            val p = c.json
            val key = p.optString("skillKey").trim()
            val body = p.optString("body")
            val refs = p.optJSONArray("references") ?: JSONArray()
            if (key.isEmpty()) throw Fail(400, "INVALID_SKILL", "Skill 缺少标识")
            if (body.isBlank() || body.length > 32 * 1024) throw Fail(400, "INVALID_SKILL", "正文为空或超过 32768 字符")
            if ((0 until refs.length()).sumOf { refs.getJSONObject(it).optString("content").length } > 1_000_000)
                throw Fail(413, "PAYLOAD_TOO_LARGE", "references 合计超过 100 万字符")
            val old = skills.values.firstOrNull { it.ownerId == c.me.id && it.key == key }
            val sk = old?.also { it.pack = p; it.updatedAt = now() } ?: Skill(s.newId("sk"), c.me.id, key, p).also { skills[it.id] = it }
            JSONObject().put("id", sk.id).put("skillKey", key).put("name", p.optString("name")).put("created", old == null)
        }
    }
}
