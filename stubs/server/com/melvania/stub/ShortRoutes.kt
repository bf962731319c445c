/*
 * Stand-in server (see StubServer.kt): the short-story taxonomy (channels, genres, tags) the phone
 * offers when a short story is started. Short stories themselves are book profiles (settings.short,
 * BookRoutes) on workspaces, with their jobs as annotations.
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class ShortRoutes(private val s: StubServer) : Area {
    override fun reset() {}

    private fun item(id: String, name: String) = JSONObject().put("id", id).put("name", name)

    /** platform → the taxonomy the server hands out for it. */
    val taxonomies = mapOf("tomato-short" to JSONObject().put("version", "2026.12").put("payload", JSONObject()
        .put("channels", jsonArray(listOf(item("general", "综合"), item("male", "男频"), item("female", "女频"))))
        .put("genres", jsonArray(listOf(
            item("suspense", "悬疑").put("channels", JSONArray(listOf("general", "male"))).put("hint", "开篇抛出疑点，结尾反转"),
            item("romance", "情感").put("channels", JSONArray(listOf("female"))),
            item("revenge", "复仇逆袭").put("channels", JSONArray(listOf("general", "male", "female"))),
        )))
        .put("tags", jsonArray(listOf(item("twist", "反转"), item("family", "家庭"), item("workplace", "职场"), item("healing", "治愈"))))))

    init {
        s.route("GET", "/api/v1/story-taxonomy") { c ->
            taxonomies[c.query["platform"]] ?: throw Fail(404, "TAXONOMY_NOT_FOUND", "没有这个平台的类目")
        }
    }
}
