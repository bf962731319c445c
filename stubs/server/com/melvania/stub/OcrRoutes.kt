/*
 * Stand-in server (see StubServer.kt): the OCR text library — results the phone recognized,
 * paged with category and search filters, edited, deleted, and the record of where each was used.
 */
package com.melvania.stub

import org.json.JSONObject

class OcrRoutes(private val s: StubServer) : Area {
    class Text(val id: String, val ownerId: String, val requestId: String, var textContent: String, var sourceName: String, val engine: String) {
        var category = ""
        val createdAt = now()
        val usages = mutableListOf<JSONObject>()
    }

    private val texts = linkedMapOf<String, Text>()

    override fun reset() = texts.clear()

    /** Test hook: the texts the account's phone has stored, oldest first. */
    fun textsOf(ownerId: String): List<Text> = synchronized(s) { texts.values.filter { it.ownerId == ownerId } }

    /** Test hook: a stored text, as the phone would have submitted it. */
    fun addText(ownerId: String, sourceName: String, textContent: String): String = synchronized(s) {
        Text(s.newId("ocr"), ownerId, s.newId("req"), textContent, sourceName, "ML Kit").also { texts[it.id] = it }.id
    }

    private fun text(c: Call) = texts[c.param("id")]?.takeIf { it.ownerId == c.me.id } ?: throw Fail(404, "NOT_FOUND", "文本不存在或已被删除")

    private fun json(t: Text, withUsages: Boolean = false) = JSONObject().put("id", t.id).put("sourceName", t.sourceName)
        .put("textContent", t.textContent).put("engine", t.engine).put("pageCount", 1)
        .put("charCount", t.textContent.count { !it.isWhitespace() }).put("usageCount", t.usages.size)
        .put("category", t.category).put("createdAt", t.createdAt)
        .put("consumedByName", s.knowledge.baseNameOfSource(t.ownerId, "ocr:${t.id}") ?: JSONObject.NULL)
        .apply { if (withUsages) put("usages", jsonArray(t.usages)) }

    init {
        s.route("POST", "/api/v1/ocr/texts") { c ->
            val content = c.json.optString("textContent")
            if (content.isBlank()) throw Fail(400, "EMPTY_TEXT", "识别结果为空")
            val req = c.json.optString("requestId")
            val old = texts.values.firstOrNull { it.ownerId == c.me.id && req.isNotEmpty() && it.requestId == req }
            val t = old ?: Text(s.newId("ocr"), c.me.id, req, content, c.json.optString("sourceName").ifBlank { "图片" },
                c.json.optString("engine")).also { texts[it.id] = it }
            JSONObject().put("text", json(t)).put("created", old == null)
        }
        s.route("GET", "/api/v1/ocr/texts") { c ->
            val page = maxOf(1, c.query["page"]?.toIntOrNull() ?: 1)
            val limit = (c.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 200)
            val mine = texts.values.filter { it.ownerId == c.me.id }.reversed()
            val cat = c.query["category"].orEmpty()
            val q = c.query["q"].orEmpty().trim()
            val hits = mine.filter { (cat.isEmpty() || it.category == cat) && (q.isEmpty() || it.textContent.contains(q, true) || it.sourceName.contains(q, true)) }
            val cats = mine.groupingBy { it.category }.eachCount().map { (k, n) -> JSONObject().put("key", k).put("count", n) }
            JSONObject().put("items", jsonArray(hits.drop((page - 1) * limit).take(limit).map { json(it) }))
                .put("total", hits.size).put("page", page).put("categories", jsonArray(cats))
        }
        s.route("GET", "/api/v1/ocr/texts/{id}") { c -> JSONObject().put("text", json(text(c), withUsages = true)) }
        s.route("PUT", "/api/v1/ocr/texts/{id}") { c ->
            val t = text(c)
            val j = c.json
            if (!j.isNull("textContent")) t.textContent = j.getString("textContent").ifBlank { throw Fail(400, "EMPTY_TEXT", "正文不能为空") }
            if (!j.isNull("sourceName")) t.sourceName = j.getString("sourceName")
            if (!j.isNull("category")) t.category = j.getString("category")
            JSONObject().put("text", json(t))
        }
        s.route("DELETE", "/api/v1/ocr/texts/{id}") { c ->
            texts.remove(text(c).id)
            JSONObject()
        }
        s.route("POST", "/api/v1/ocr/texts/{id}/use") { c ->
            val t = text(c)
            val u = JSONObject().put("path", c.json.optString("path")).put("usedAt", now())
            listOf("workspaceId", "nodeId").forEach { k -> c.json.optString(k).takeIf { it.isNotBlank() }?.let { u.put(k, it) } }
            t.usages += u
            JSONObject().put("text", json(t))
        }
    }
}
