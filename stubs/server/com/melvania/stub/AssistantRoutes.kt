/*
 * Stand-in server (see StubServer.kt): a workspace's own AI providers (the assistant settings the
 * assistant center edits: get, save with the API key kept server-side, and a connection test that
 * really opens a connection to the provider's address) and the model presets looked up by model id.
 */
package com.melvania.stub

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class AssistantRoutes(private val s: StubServer) : Area {
    private class Provider(val id: String, var body: JSONObject, var apiKey: String?)

    /** Providers of each workspace, by workspace id. */
    private val providers = mutableMapOf<String, MutableList<Provider>>()

    override fun reset() = providers.clear()

    /** Known models: id → capabilities (matched whatever the base address). */
    private val presets = mapOf(
        "gpt-4o" to JSONObject().put("displayName", "GPT-4o").put("contextWindow", 128000).put("maxOutputTokens", 16384)
            .put("supportsImage", true).put("supportsPdf", false),
        "claude-sonnet-4" to JSONObject().put("displayName", "Claude Sonnet 4").put("contextWindow", 200000).put("maxOutputTokens", 64000)
            .put("supportsImage", true).put("supportsPdf", true),
        "deepseek-chat" to JSONObject().put("displayName", "DeepSeek 对话模型").put("contextWindow", 64000).put("maxOutputTokens", 8192),
    )

    private fun list(wsId: String) = JSONObject().put("providers", jsonArray(providers[wsId].orEmpty().map {
        JSONObject(it.body.toString()).put("id", it.id).put("hasKey", !it.apiKey.isNullOrEmpty())
    }))

    /** Opens a TCP connection to the provider's address; the answer says whether it could and how long it took. */
    private fun probe(baseUrl: String): JSONObject {
        val started = System.currentTimeMillis()
        return try {
            val uri = URI(baseUrl)
            val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
            Socket().use { it.connect(InetSocketAddress(uri.host, port), 3000) }
            JSONObject().put("ok", true).put("latencyMs", System.currentTimeMillis() - started)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "无法连接 $baseUrl")
        }
    }

    init {
        s.route("POST", "/api/v1/private/workspaces/{id}/assistant-settings") { c ->
            val ws = s.workspaces.owned(c, c.param("id"))
            val mine = providers.getOrPut(ws.id) { mutableListOf() }
            when (c.json.optString("action")) {
                "get" -> list(ws.id)
                "save" -> {
                    val p = c.json.optJSONObject("provider") ?: JSONObject()
                    if (p.optString("name").isBlank() || p.optString("baseUrl").isBlank())
                        throw Fail(400, "INVALID_PROVIDER", "供应商名称和 API 地址不能为空")
                    if ((p.optJSONArray("models") ?: JSONArray()).length() == 0) throw Fail(400, "INVALID_PROVIDER", "至少添加一个助手")
                    val old = mine.firstOrNull { it.id == p.optString("id") }
                    val key = if (c.json.has("apiKey")) c.json.getString("apiKey") else old?.apiKey
                    p.remove("id")
                    if (old != null) { old.body = p; old.apiKey = key } else mine.add(Provider(s.newId("prov"), p, key))
                    list(ws.id)
                }
                "test" -> {
                    val given = c.json.optJSONObject("provider")
                    val saved = mine.firstOrNull { it.id == c.json.optJSONObject("model")?.optString("providerId") }
                    val baseUrl = given?.optString("baseUrl") ?: saved?.body?.optString("baseUrl")
                    val key = c.json.optString("apiKey").ifEmpty { saved?.apiKey }
                    if (baseUrl.isNullOrBlank() || key.isNullOrEmpty()) throw Fail(400, "PROVIDER_KEY_MISSING", "请先填写 API 地址和密钥")
                    probe(baseUrl)
                }
                else -> throw Fail(400, "BAD_ACTION", "不支持的操作")
            }
        }
        s.route("GET", "/api/v1/model-presets") { c ->
            JSONObject().put("matched", presets[c.query["model"].orEmpty()] ?: JSONObject.NULL)
        }
    }
}
