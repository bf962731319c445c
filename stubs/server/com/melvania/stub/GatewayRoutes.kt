/*
 * Stand-in server (see StubServer.kt): the agent gateway of the cloud assistants. Its models, the
 * relay keys (mint, list, revoke), heartbeats and tool-violation reports of the cloud-assistant
 * sessions that AgentRoutes opens and closes (the third violation ends the session), usage counted
 * from the chat calls, and the assistant center's prompt templates.
 * The AI model behind the gateway is not rebuilt: the chat endpoint is a plain stand-in that answers
 * from its input (standInReply): it asks for one of the tools the request offers, then answers with
 * what that tool returned.
 */
package com.melvania.stub

import org.json.JSONArray
import org.json.JSONObject

class GatewayRoutes(private val s: StubServer) : Area {
    class Key(val id: String, val owner: Account, val name: String, val secret: String) {
        var active = true
        val createdAt = now()
    }
    private class Usage(val userId: String, val input: Int, val output: Int)

    val keys = linkedMapOf<String, Key>()
    /** Tool violations reported per session (the sessions themselves are AgentRoutes'). */
    private val violations = mutableMapOf<String, Int>()
    private val prompts = linkedMapOf<String, JSONObject>()
    private val usage = mutableListOf<Usage>()

    override fun reset() {
        keys.clear(); violations.clear(); prompts.clear(); usage.clear()
    }

    /** The models the gateway offers: one chat model with tool use, one that can't serve the agents. */
    val models = listOf(
        JSONObject().put("id", "qingyu-writer").put("apiFormat", "chat").put("capabilities", JSONArray().put("tool_use"))
            .put("available", true).put("displayName", "青羽写作模型").put("description", "会用工具读写书稿的写作模型")
            .put("pricing", JSONObject().put("input", 2.0).put("output", 8.0).put("cacheRead", 0.5).put("cacheWrite", 2.5).put("cacheWrite1h", 4.0)),
        JSONObject().put("id", "qingyu-lite").put("apiFormat", "chat").put("capabilities", JSONArray())
            .put("available", true).put("displayName", "青羽轻量模型"),
    )

    private fun session(c: Call): AgentSession = s.agent.sessions[c.param("id")]?.takeIf { it.userId == c.me.id }
        ?: throw Fail(404, "AGENT_SESSION_INVALID", "会话已结束")

    init {
        s.route("GET", "/api/v1/agent-gateway/models") { JSONObject().put("models", jsonArray(models)) }

        s.route("POST", "/api/v1/agent-gateway/keys") { c ->
            val secret = "mk-" + java.util.UUID.randomUUID().toString().replace("-", "")
            val k = Key(s.newId("key"), c.me, c.json.optString("name").ifBlank { "AppKey" }, secret)
            keys[k.id] = k
            JSONObject().put("id", k.id).put("name", k.name).put("key", secret).put("prefix", secret.take(8))
        }
        s.route("GET", "/api/v1/agent-gateway/keys") { c ->
            jsonArray(keys.values.filter { it.owner == c.me }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("prefix", it.secret.take(8)).put("active", it.active).put("createdAt", it.createdAt)
            })
        }
        s.route("DELETE", "/api/v1/agent-gateway/keys/{id}") { c ->
            val k = keys[c.param("id")]?.takeIf { it.owner == c.me } ?: throw Fail(404, "KEY_NOT_FOUND", "AppKey 不存在")
            k.active = false
            JSONObject().put("id", k.id).put("active", false)
        }
        s.route("GET", "/api/v1/agent-gateway/usage") { c ->
            val mine = usage.filter { it.userId == c.me.id }
            JSONObject().put("days", c.query["days"]?.toIntOrNull() ?: 7).put("calls", mine.size)
                .put("inputTokens", mine.sumOf { it.input }).put("outputTokens", mine.sumOf { it.output })
        }

        s.route("GET", "/api/v1/agent-gateway/prompts") { c -> jsonArray(prompts.values.filter { it.getString("ownerId") == c.me.id }) }
        s.route("POST", "/api/v1/agent-gateway/prompts") { c ->
            val code = c.json.optString("code").trim()
            val content = c.json.optString("content").trim()
            if (code.isEmpty() || content.isEmpty()) throw Fail(400, "INVALID_PROMPT", "短码和内容不能为空")
            if (prompts.values.any { it.getString("ownerId") == c.me.id && it.getString("code") == code }) throw Fail(409, "PROMPT_CODE_EXISTS", "短码已被使用")
            val p = JSONObject().put("id", s.newId("prompt")).put("ownerId", c.me.id).put("code", code)
                .put("name", c.json.optString("name").ifBlank { code }).put("desc", content.lineSequence().first().take(40))
                .put("content", content).put("isBuiltin", false)
            prompts[p.getString("id")] = p
            p
        }
        s.route("DELETE", "/api/v1/agent-gateway/prompts/{id}") { c ->
            prompts[c.param("id")]?.takeIf { it.getString("ownerId") == c.me.id } ?: throw Fail(404, "PROMPT_NOT_FOUND", "模板不存在")
            prompts.remove(c.param("id"))
            JSONObject().put("deleted", true)
        }

        s.route("POST", "/api/v1/agent-sessions/{id}/heartbeat") { c -> JSONObject().put("sessionId", session(c).id) }
        s.route("POST", "/api/v1/agent-sessions/{id}/violations") { c ->
            val session = session(c)
            val count = (violations[session.id] ?: 0) + 1
            violations[session.id] = count
            // 第三次越界：结束会话，之后的调用都答 AGENT_SESSION_INVALID。
            if (count >= 3) s.agent.sessions.remove(session.id)
            JSONObject().put("count", count).put("terminated", count >= 3)
        }

        // The chat-completions endpoint answers OpenAI's shape itself, not the envelope; a relay key, not the login token.
        s.route("POST", "/api/gateway/v1/s/{id}/chat/completions", auth = false) { c ->
            val key = keys.values.firstOrNull { it.active && "Bearer ${it.secret}" == c.header("Authorization") }
                ?: throw Fail(401, "invalid_api_key", "密钥无效或已撤销")
            val session = s.agent.sessions[c.param("id")]?.takeIf { it.userId == key.owner.id }
                ?: throw Fail(404, "AGENT_SESSION_INVALID", "会话已结束")
            val model = models.firstOrNull { it.getString("id") == c.json.optString("model") }
                ?: throw Fail(400, "MODEL_NOT_FOUND", "没有这个助手")
            if (s.home.quotaSpent(key.owner)) throw Fail(429, "AGENT_DAILY_QUOTA_EXCEEDED", "今天的云端助手额度已用完，明天再来")
            val messages = c.json.optJSONArray("messages") ?: JSONArray()
            val reply = standInReply(messages, c.json.optJSONArray("tools") ?: JSONArray())
            val use = Usage(session.userId, messages.toString().length, reply.toString().length)
            usage.add(use)
            // The call's cost (prices per million tokens, a character counted as a token) goes to the account's daily quota.
            val price = model.optJSONObject("pricing") ?: JSONObject()
            s.home.recordAgentCall(key.owner, (use.input * price.optDouble("input", 0.0) + use.output * price.optDouble("output", 0.0)) / 1e6)
            s.json(200, JSONObject().put("id", s.newId("chatcmpl")).put("model", model.getString("id"))
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", reply)
                    .put("finish_reason", if (reply.has("tool_calls")) "tool_calls" else "stop"))))
        }
    }

    companion object {
        /**
         * The model stand-in. After a tool result it answers with that result. Otherwise it asks for
         * the offered tool the last user text names (the first offered tool when it names none), with
         * the JSON object written in that text as the arguments ({} when there is none). Offered no
         * tools, it answers with the text itself.
         */
        fun standInReply(messages: JSONArray, tools: JSONArray): JSONObject {
            val last = messages.optJSONObject(messages.length() - 1) ?: JSONObject()
            val text = last.optString("content")
            val answer = JSONObject().put("role", "assistant")
            val names = (0 until tools.length()).map { tools.getJSONObject(it).getJSONObject("function").getString("name") }
            if (last.optString("role") == "tool" || names.isEmpty()) return answer.put("content", text)
            val name = names.firstOrNull { it in text } ?: names.first()
            val args = Regex("\\{.*}", RegexOption.DOT_MATCHES_ALL).find(text)?.value ?: "{}"
            return answer.put("content", "").put("tool_calls", JSONArray().put(JSONObject().put("id", "call-${messages.length()}")
                .put("type", "function").put("function", JSONObject().put("name", name).put("arguments", args))))
        }
    }
}
