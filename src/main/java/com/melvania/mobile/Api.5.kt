package com.melvania.mobile

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object Api {
    fun updateOcrText(id: String, textContent: String?, sourceName: String?, category: String?): JSONObject =
        call("PUT", "/api/v1/ocr/texts/$id",
            JSONObject().put("textContent", textContent ?: JSONObject.NULL)
                .put("sourceName", sourceName ?: JSONObject.NULL)
                .put("category", category ?: JSONObject.NULL))

    fun getOcrText(id: String): JSONObject = call("GET", "/api/v1/ocr/texts/$id")

    /** 记录一次使用；workspaceId / nodeId 为空白时不发送 */
    fun markOcrTextUsed(id: String, workspaceId: String?, nodeId: String?, path: String): JSONObject {
        val body = JSONObject().put("path", path)
        // Blank ids are omitted from the body instead of being sent empty.
        if (!workspaceId.isNullOrBlank()) body.put("workspaceId", workspaceId)
        if (!nodeId.isNullOrBlank()) body.put("nodeId", nodeId)
        return call("POST", "/api/v1/ocr/texts/$id/use", body)
    }

    fun deleteOcrText(id: String): JSONObject = call("DELETE", "/api/v1/ocr/texts/$id")

    fun getAnnouncements(platform: String = "android"): JSONArray =
        callArray("GET", "/api/v1/announcements?platform=$platform")

    fun knowledgeInjectPreview(workspaceId: String, query: String, stage: String): JSONObject =
        call("POST", "/api/v1/knowledge/inject-preview",
            JSONObject().put("workspaceId", workspaceId).put("query", query).put("stage", stage))

    fun bookProfiles(): JSONArray = call("GET", "/api/v1/book-profiles").optJSONArray("items") ?: JSONArray()

    /** 短故事 taxonomy。 */
    fun shortTaxonomy(platform: String = "tomato-short"): JSONObject =
        call("GET", "/api/v1/story-taxonomy?platform=$platform")

    fun planPresets(): JSONObject = call("GET", "/api/v1/plan-presets")
    fun promptLibrary(): JSONObject = call("GET", "/api/v1/prompt-library")

    /** 短故事 profile：在 base 副本的 settings.short 写入 shortJson，以非书档案提交。 */
    fun putShortBookProfile(
        workspaceId: String,
        title: String,
        shortJson: String,
        base: JSONObject? = null,
    ): JSONObject {
        // Round-tripping through a string gives a deep copy, so writing settings.short below
        // leaves the caller's base untouched.
        val profile = if (base != null) JSONObject(base.toString()) else JSONObject()
        val settings = profile.optJSONObject("settings") ?: JSONObject().also { profile.put("settings", it) }
        // shortJson is stored as a string value, not as a nested object.
        settings.put("short", shortJson)
        // isBook = false overrides whatever base says.
        return putBookProfile(workspaceId, isBook = false, base = profile, title = title)
    }

    fun shortRecords(): JSONArray =
        try { JSONArray(prefs().getString("shortRecords", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }

    /** 按 workspaceId 去重后追加一条短故事记录。 */
    fun rememberShortRecord(workspaceId: String, title: String, metaJson: String, profilePending: Boolean = false) {
        val kept = JSONArray()
        val old = shortRecords()
        for (i in 0 until old.length()) {
            val r = old.optJSONObject(i) ?: continue
            // Any old record with the same workspaceId is dropped and non-object entries are
            // discarded, so the new record ends up last and unique.
            if (r.optString("workspaceId") != workspaceId) kept.put(r)
        }
        kept.put(JSONObject()
            .put("workspaceId", workspaceId)
            .put("title", title)
            .put("meta", metaJson)
            .put("profilePending", profilePending))
        // apply() writes in the background, but a later shortRecords() call already sees the new
        // value.
        prefs().edit().putString("shortRecords", kept.toString()).apply()
    }

    fun forgetShortRecord(workspaceId: String) {
        val kept = JSONArray()
        val old = shortRecords()
        for (i in 0 until old.length()) {
            val r = old.optJSONObject(i) ?: continue
            if (r.optString("workspaceId") != workspaceId) kept.put(r)
        }
        prefs().edit().putString("shortRecords", kept.toString()).apply()
    }

    fun putBookProfile(workspaceId: String, isBook: Boolean?, base: JSONObject? = null, title: String? = null,
        genre: String? = null, targetChapters: Int? = null, proseOff: Boolean? = null,
        promptVariants: String? = null, deslopOn: Boolean? = null,
    ): JSONObject {
        return call("PUT", "/api/v1/book-profiles/$workspaceId",
            bookProfileBody(base, isBook, title, profileWriteTime(base, serverNowMs()),
                genre, targetChapters, proseOff, promptVariants, deslopOn))
    }

    /** 写入时戳：不早于服务器此刻，且严格晚于 base 的 updatedAt。 */
    fun profileWriteTime(base: JSONObject?, serverNow: Long): Long =
        maxOf(serverNow, (base?.optLong("updatedAt", 0L) ?: 0L) + 1L)

    fun bookProfileBody(base: JSONObject?, isBook: Boolean?, title: String?,
        updatedAt: Long, genre: String? = null, targetChapters: Int? = null,
        proseOff: Boolean? = null, promptVariants: String? = null, deslopOn: Boolean? = null,
    ): JSONObject = JSONObject().apply {
        // Base fields are copied first. Each argument then follows one rule: null keeps the copied
        // value, blank or non-positive removes it, and anything else overwrites it.
        if (base != null) {
            if (base.optString("title").isNotBlank()) put("title", base.optString("title"))
            if (base.optString("genre").isNotBlank()) put("genre", base.optString("genre"))
            if (base.has("targetChapters") && !base.isNull("targetChapters")) put("targetChapters", base.optInt("targetChapters"))
            // Settings are deep-copied so the edits below never reach base's own settings object.
            base.optJSONObject("settings")?.let { put("settings", JSONObject(it.toString())) }
        }
        // proseOff：true 显式写 proseSkill:"off"，false 删键回默认
        if (proseOff != null) {
            val st = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (proseOff) st.put("proseSkill", "off") else st.remove("proseSkill")
        }
        // deslopOn：true 写 deslop:"on"，false 删键
        if (deslopOn != null) {
            val st = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (deslopOn) st.put("deslop", "on") else st.remove("deslop")
        }
        // promptVariants：空白删键，否则写入
        if (promptVariants != null) {
            val st = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (promptVariants.isBlank()) st.remove("promptVariants") else st.put("promptVariants", promptVariants)
        }
        when {
            title == null -> Unit
            title.trim().isEmpty() -> remove("title")
            else -> put("title", title.trim().take(60))
        }
        when {
            genre == null -> Unit
            genre.trim().isEmpty() -> remove("genre")
            else -> put("genre", genre.trim().take(12))
        }
        when {
            targetChapters == null -> Unit
            // A value of 20000 is sent as 9999.
            targetChapters > 0 -> put("targetChapters", targetChapters.coerceAtMost(9999))
            else -> remove("targetChapters")
        }
        // A null isBook falls back to base's non-null value. If neither has one, the key is left
        // out.
        val newIsBook = isBook ?: base?.takeIf { it.has("isBook") && !it.isNull("isBook") }?.optBoolean("isBook")
        if (newIsBook != null) put("isBook", newIsBook)
        // updatedAt is always written, whatever else was dropped.
        put("updatedAt", updatedAt)
    }

    fun knowledgeBases(): JSONArray {
        val items = call("GET", "/api/v1/knowledge/bases").optJSONArray("items") ?: JSONArray()
        val ids = HashSet<String>()
        // An item without an id adds "", so cache files with no baseId survive while such an item
        // exists.
        for (i in 0 until items.length()) ids.add(items.optJSONObject(i)?.optString("id") ?: "")
        // 删除所属知识库已不在列表中的条目缓存
        knowledgeCacheDir().listFiles()?.forEach { f ->
            runCatching {
                // Files that fail to read or parse stay on disk, because runCatching swallows the
                // error.
                if (f.isFile && JSONObject(f.readText()).optString("baseId").let { it !in ids }) f.delete()
            }
        }
        return items
    }
    fun knowledgeEntries(baseId: String, includeDisabled: Boolean = false): JSONArray {
        val qs = if (includeDisabled) "?includeDisabled=true" else ""
        return call("GET", "/api/v1/knowledge/bases/$baseId/entries$qs").optJSONArray("items") ?: JSONArray()
    }
    fun searchKnowledge(baseId: String, query: String): JSONArray =
        call("GET", "/api/v1/knowledge/search?baseId=$baseId&limit=50&q=" + Uri.encode(query))
            .optJSONArray("items") ?: JSONArray()
    fun createKnowledgeBase(name: String): JSONObject =
        call("POST", "/api/v1/knowledge/bases", JSONObject().put("name", name).put("kind", "reference"))
    fun createCanonBase(workspaceId: String, name: String): JSONObject =
        call("POST", "/api/v1/knowledge/bases",
            JSONObject().put("name", name).put("kind", "canon").put("workspaceId", workspaceId))

    fun createKnowledgeEntry(baseId: String, title: String, category: String, content: String, tags: List<String>): JSONObject =
        call("POST", "/api/v1/knowledge/entries", JSONObject()
            .put("baseId", baseId).put("title", title).put("category", category)
            .put("content", content).put("tags", JSONArray(tags)))
    /** 批量导入条目 */
    fun importKnowledgeEntries(baseId: String, items: JSONArray): JSONObject =
        call("POST", "/api/v1/knowledge/bases/$baseId/entries/import", JSONObject().put("items", items))

    /** 官方知识库目录。 */
    fun officialKnowledgeBases(): JSONArray =
        call("GET", "/api/v1/knowledge/official-bases").optJSONArray("items") ?: JSONArray()
    /** 订阅/取消知识库（POST/DELETE /knowledge/bases/{id}/subscribe）。 */
    fun setKnowledgeSubscription(baseId: String, subscribed: Boolean): JSONObject {
        val r = call(if (subscribed) "POST" else "DELETE",
            "/api/v1/knowledge/bases/$baseId/subscribe", if (subscribed) JSONObject() else null)
        // 取消订阅时清掉该库的本地缓存
        if (!subscribed) clearKnowledgeBaseCache(baseId)
        return r
    }

    /** 读条目全文（GET /knowledge/entries/{id}）。网络错误时回落到本地缓存。 */
    fun knowledgeEntry(id: String, allowCache: Boolean = true): JSONObject {
        val o = try {
            call("GET", "/api/v1/knowledge/entries/$id")
        } catch (e: ApiException) {
            // Only NETWORK failures fall back to the cache; any other error, or a cache miss, is
            // rethrown.
            if (allowCache && e.code == "NETWORK") readKnowledgeCache(id)?.let { return it }
            throw e
        }
        // Only full entries with a baseId are cached, which lets knowledgeBases prune them by
        // base.
        if (o.has("content") && o.optString("baseId").isNotBlank()) writeKnowledgeCache(id, o)
        return o
    }

    /** 通用条目编辑（PATCH /knowledge/entries/{id}） */
    fun updateKnowledgeEntry(id: String, title: String?, content: String?, tags: List<String>? = null, category: String? = null): JSONObject {
        val body = JSONObject()
        // A blank title is not sent, but an empty content string is.
        if (!title.isNullOrBlank()) body.put("title", title)
        if (content != null) body.put("content", content)
        if (tags != null) body.put("tags", JSONArray(tags))
        if (category != null) body.put("category", category)
        val r = call("PATCH", "/api/v1/knowledge/entries/$id", body)
        // The cache is cleared only after the call succeeds; a thrown error leaves it in place.
        clearKnowledgeEntryCache(id)
        return r
    }
    /** 删条目（DELETE /knowledge/entries/{id}） */
    fun deleteKnowledgeEntry(id: String): JSONObject {
        val r = call("DELETE", "/api/v1/knowledge/entries/$id")
        clearKnowledgeEntryCache(id)
        return r
    }

    fun novelPlans(workspaceId: String): JSONArray =
        call("GET", "/api/v1/knowledge/novel-plans?workspaceId=$workspaceId").optJSONArray("items") ?: JSONArray()
    /** restart=true 时重新生成。 */
    fun createNovelPlan(workspaceId: String, restart: Boolean = false): JSONObject =
        call("POST", "/api/v1/knowledge/novel-plans",
            JSONObject().put("workspaceId", workspaceId).put("restart", restart))
    /** 单份路书详情；hint 非空白时作为查询参数附上。 */
    fun novelPlan(id: String, hint: String = ""): JSONObject {
        val qs = if (hint.isBlank()) "" else "?hint=" + Uri.encode(hint)
        return call("GET", "/api/v1/knowledge/novel-plans/$id$qs")
    }
}
