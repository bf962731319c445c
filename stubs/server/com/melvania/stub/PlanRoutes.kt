/*
 * Stand-in server (see StubServer.kt): novel plans, the nine-step planning wizard of a book. A plan
 * walks its steps in order; adopting a step keeps its product and moves on, a completed step can be
 * edited (the steps that depend on it are flagged for review), and a plan can be rewound to a step.
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class Plan(val id: String, val workspaceId: String, var title: String, val baseId: String) {
    var step = 0
    val products = linkedMapOf<String, String>()
    val reviewSteps = linkedSetOf<String>()
    var skillIds = listOf<String>()
    var referenceBaseIds = listOf<String>()
    var decisions = ""
    val done get() = step >= PlanRoutes.STEPS.size
}

class PlanRoutes(private val s: StubServer) : Area {
    /** Newest first, as the plans list answers. */
    val all = mutableListOf<Plan>()

    override fun reset() = all.clear()

    /** Test hook: a plan of the workspace, as if started in the app, already at [step]. */
    fun start(wsId: String, title: String = "", step: Int = 0): Plan = synchronized(s) {
        Plan(s.newId("plan"), wsId, title, s.newId("kb")).also { p -> all.add(0, p); p.step = step }
    }

    fun json(p: Plan) = JSONObject().put("id", p.id).put("workspaceId", p.workspaceId).put("title", p.title)
        .put("step", p.step).put("total", STEPS.size).put("done", p.done).put("baseId", p.baseId)
        .put("steps", jsonArray(STEPS.mapIndexed { i, (key, title) ->
            JSONObject().put("key", key).put("index", i).put("title", title).put("current", i == p.step)
                .put("completed", i < p.step).put("dependsOn", jsonArray(STEPS.take(i).takeLast(1).map { it.first }))
        }))
        .put("products", JSONObject(p.products as Map<*, *>)).put("reviewSteps", jsonArray(p.reviewSteps))
        .put("appliedSkillIds", jsonArray(p.skillIds)).put("appliedReferenceBaseIds", jsonArray(p.referenceBaseIds))
        .put("decisions", p.decisions).put("contextWarnings", JSONArray())

    private fun owned(c: Call, id: String): Plan = all.firstOrNull { it.id == id }?.also { s.workspaces.owned(c, it.workspaceId) }
        ?: throw Fail(404, "PLAN_NOT_FOUND", "规划不存在")

    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }

    init {
        s.route("GET", "/api/v1/knowledge/novel-plans") { c ->
            val ws = s.workspaces.owned(c, c.query["workspaceId"].orEmpty())
            JSONObject().put("items", jsonArray(all.filter { it.workspaceId == ws.id }.map { json(it) }))
        }
        // The workspace's newest plan comes back unless a restart asks for a fresh one.
        s.route("POST", "/api/v1/knowledge/novel-plans") { c ->
            val ws = s.workspaces.owned(c, c.json.optString("workspaceId"))
            val old = all.firstOrNull { it.workspaceId == ws.id }
            json(if (old != null && !c.json.optBoolean("restart")) old else start(ws.id, old?.title ?: ws.name))
        }
        s.route("GET", "/api/v1/knowledge/novel-plans/{id}") { c -> json(owned(c, c.param("id"))) }
        s.route("PATCH", "/api/v1/knowledge/novel-plans/{id}") { c ->
            val p = owned(c, c.param("id"))
            val b = c.json
            if (b.has("expectedStep") && b.getInt("expectedStep") != p.step) {
                throw Fail(409, "PLAN_STEP_CONFLICT", "规划已在别处推进，请重新读取", JSONObject().put("step", p.step))
            }
            val keys = STEPS.map { it.first }
            when {
                b.has("rewindTo") -> {
                    val to = b.getInt("rewindTo")
                    if (to !in 0 until p.step) throw Fail(400, "INVALID_STEP", "只能回退到已完成的步骤")
                    p.step = to
                }
                b.has("clearReviewStep") -> p.reviewSteps.remove(b.getString("clearReviewStep"))
                b.optBoolean("editCompleted") -> {
                    val at = keys.indexOf(b.optString("step"))
                    if (at !in 0 until p.step) throw Fail(400, "INVALID_STEP", "只能修改已完成的步骤")
                    p.products[keys[at]] = b.getString("product")
                    p.reviewSteps.remove(keys[at])
                    p.reviewSteps.addAll(keys.drop(at + 1).take(1).filter { keys.indexOf(it) < p.step && it != "opening" })
                }
                b.has("step") -> {
                    if (p.done || b.getString("step") != keys[p.step]) throw Fail(409, "PLAN_STEP_CONFLICT", "这一步已不是当前步骤")
                    val product = b.optString("product")
                    if (product.isNotBlank()) p.products[keys[p.step]] = product
                    if (b.optString("title").isNotBlank()) p.title = b.getString("title")
                    p.step++
                }
                b.has("skillIds") -> {
                    val refs = b.optJSONArray("referenceBaseIds")?.let { strings(it) }
                    if (refs != null && refs.size > 12) throw Fail(400, "TOO_MANY_REFERENCES", "参考库最多 12 个")
                    refs?.let { p.referenceBaseIds = it }
                    p.skillIds = strings(b.optJSONArray("skillIds"))
                    p.decisions = b.optString("decisions")
                }
                else -> throw Fail(400, "BAD_REQUEST", "没有可执行的修改")
            }
            json(p)
        }
    }

    companion object {
        val STEPS = listOf(
            "positioning" to "定位", "idea" to "核心创意", "world" to "世界观", "characters" to "人物",
            "factions" to "势力与关系", "outline" to "主线大纲", "chapters" to "分卷分章", "packaging" to "简介与包装",
            "opening" to "开篇第一章",
        )
    }
}
