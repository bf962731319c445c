/*
 * Stand-in server (see StubServer.kt), the home screen's part: entitlements by plan (accounts are on
 * the free plan unless test code sets another), today's traffic counted from the requests the account
 * made, cloud-assistant usage counted from the agent calls recorded against the account, and system
 * announcements.
 */
package com.melvania.stub

import java.time.LocalDate
import org.json.JSONObject

class HomeRoutes(private val s: StubServer) : Area {
    private class AgentCall(val accountId: String, val day: LocalDate, val costCny: Double)

    private val calls = mutableListOf<AgentCall>()
    private val announcements = mutableListOf<JSONObject>()

    override fun reset() {
        calls.clear(); announcements.clear()
    }

    /** Hook for the areas that run cloud assistants (and tests): one agent call's cost. */
    fun recordAgentCall(account: Account, costCny: Double, day: LocalDate = LocalDate.now()) = synchronized(s) {
        calls.add(AgentCall(account.id, day, costCny)); Unit
    }

    /** Test hook: a system announcement (level info / warning / critical) for the given platform. */
    fun addAnnouncement(title: String, content: String, level: String = "info", platform: String = "all"): String = synchronized(s) {
        val id = s.newId("ann")
        announcements.add(JSONObject().put("id", id).put("title", title).put("content", content).put("level", level)
            .put("platform", platform).put("createdAt", now()))
        id
    }

    fun entitlements(a: Account): JSONObject {
        val paid = a.plan != "free"
        return JSONObject().put("plan", a.plan).put("planName", PLAN_NAMES[a.plan] ?: a.plan)
            .put("writing.mobile_agent", JSONObject().put("bool", paid))
            .put("agent.daily_cny", JSONObject().put("number", if (paid) 20.0 else 1.0))
            .put("traffic.daily_bytes", JSONObject().put("int", if (paid) -1L else 50L * 1024 * 1024))
            .put("cloud.space", JSONObject().put("bool", a.plan == "ultra"))
    }

    /** Whether today's agent calls have spent the plan's agent.daily_cny. */
    fun quotaSpent(a: Account) = usage(a, LocalDate.now()).getDouble("costCny") >= entitlements(a).getJSONObject("agent.daily_cny").getDouble("number")

    /** The recorded requests that carried a token of this account, live or not. */
    private fun requestsOf(a: Account) = synchronized(s.requests) { s.requests.toList() }
        .filter { s.auth.issuerOf(it.getHeader("Authorization"))?.id == a.id }

    private fun usage(a: Account, day: LocalDate?): JSONObject {
        val mine = calls.filter { it.accountId == a.id && (day == null || it.day == day) }
        return JSONObject().put("costCny", mine.sumOf { it.costCny }).put("calls", mine.size)
    }

    init {
        s.route("GET", "/api/v1/entitlements") { c -> entitlements(c.me) }
        s.route("GET", "/api/v1/traffic/today") { c ->
            val mine = requestsOf(c.me)
            JSONObject().put("usedBytes", mine.sumOf { it.bodySize + it.requestLine.length })
                .put("limitBytes", entitlements(c.me).getJSONObject("traffic.daily_bytes").getLong("int"))
                .put("requests", mine.size)
        }
        s.route("GET", "/api/v1/traffic/requests") { c ->
            jsonArray(requestsOf(c.me).asReversed().take(50).map {
                JSONObject().put("method", it.method).put("path", it.requestUrl?.encodedPath).put("bytes", it.bodySize + it.requestLine.length)
            })
        }
        s.route("GET", "/api/v1/agent/usage/today") { c ->
            val limit = entitlements(c.me).getJSONObject("agent.daily_cny").getDouble("number")
            usage(c.me, LocalDate.now()).let { u ->
                u.put("limitCny", limit).put("unlimited", false)
                    .put("remainingCny", maxOf(0.0, limit - u.getDouble("costCny")))
            }
        }
        s.route("GET", "/api/v1/agent/usage/daily") { c ->
            val today = LocalDate.now()
            val from = c.query["from"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today.minusDays(6)
            jsonArray(generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(today) }
                .map { day -> usage(c.me, day).put("date", day.toString()) }.toList())
        }
        s.route("GET", "/api/v1/agent/usage/lifetime") { c -> usage(c.me, null) }
        s.route("GET", "/api/v1/announcements") { c ->
            val platform = c.query["platform"].orEmpty()
            jsonArray(announcements.filter { it.optString("platform") in setOf("all", platform) })
        }
    }

    private companion object {
        val PLAN_NAMES = mapOf("free" to "免费版", "pro" to "Pro", "ultra" to "Ultra")
    }
}
