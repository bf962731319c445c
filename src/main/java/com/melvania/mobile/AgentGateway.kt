/*
 * Wraps the server's assistant gateway behind blocking calls. ensureKey supplies a cached or newly
 * minted relay key, acquire leases a session id, and chat sends completions using both of them.
 * heartbeat and release keep up or end the lease. The model list, key minting and session calls
 * all go through jwtCall, which unwraps the server's ok/data/error envelope and turns failures
 * into ApiException. The stored key under KEY_STORE is the only state shared between ensureKey and
 * chat.
 */
package com.melvania.mobile

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 云端助手 · 网关通道。
 *
 * 管理类接口用登录 JWT；助手通道用中转密钥 + 会话 sessionId。
 *
 * 这里的方法都是阻塞 IO——调用方必须放在后台线程。
 */
object AgentGateway {

    /**
     * Name of the SecureStore slot that caches the relay key; ensureKey reads and writes it, and
     * chat writes null to it when the key is rejected.
     */
    internal const val KEY_STORE = "agentGatewayKey"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** 短请求专用：超时短，出错就尽快让用户看到。 */
    private val shortHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** 读超时 5 分钟 + 总时限 6 分钟。 */
    private val chatHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .callTimeout(6, TimeUnit.MINUTES)
        .build()

    // ───────── 纯 JWT：模型清单 ─────────

    /** 通道可用模型；id 为空的条目会被过滤掉。 */
    fun models(): List<GatewayModelInfo> {
        // jwtCall has already unwrapped the envelope, so a missing "models" array just yields an
        // empty list.
        val data = jwtCall(method = "GET", path = "/api/v1/agent-gateway/models")
        val arr = data.optJSONArray("models") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val caps = o.optJSONArray("capabilities") ?: JSONArray()
            // optString gives "" for a missing id, and the filter at the end then drops that
            // entry.
            val id = o.optString("id")
            val apiFormat = o.optString("apiFormat")
            GatewayModelInfo(
                id = id,
                apiFormat = apiFormat,
                capabilities = (0 until caps.length()).map { caps.optString(it) },
                available = o.optBoolean("available", false),
                displayName = o.optNullableString("displayName"),
                description = o.optNullableString("description"),
                pricing = parseAssistantPricing(o.optJSONObject("pricing")),
            )
        }.filter { it.id.isNotEmpty() }
    }

    // ───────── 中转密钥（存 SecureStore） ─────────

    /**
     * 拿到本机可用中转密钥：本地有就直接返回，没有就去服务端铸一把并存下来。
     */
    fun ensureKey(ctx: Context): String {
        // A blank stored key counts as missing, so a new key is minted.
        SecureStore.get(ctx, KEY_STORE)?.takeIf { it.isNotBlank() }?.let { return it }
        val data = jwtCall(
            method = "POST",
            path = "/api/v1/agent-gateway/keys",
            body = JSONObject().put("name", "手机写作").put("forThisDevice", true),
        )
        val key = data.optString("key")
        // A missing "key" field reads as "", so it is rejected here and nothing is stored.
        if (key.isBlank()) {
            throw ApiException("GATEWAY_KEY_INVALID", "服务端没有返回网关密钥")
        }
        SecureStore.put(ctx, KEY_STORE, key)
        return key
    }

    // ───────── 会话租约 ─────────

    /** 申请 mobile_agent 会话。名额用尽抛 SessionLimitException，带上解析出的会话清单。 */
    fun acquire(): String {
        val data = try {
            jwtCall(
                method = "POST",
                path = "/api/v1/agent-sessions",
                body = JSONObject().put("kind", "mobile_agent"),
            )
        } catch (e: ApiException) {
            // Only the session-limit code becomes SessionLimitException, carrying the slots parsed
            // from the error detail; every other ApiException is rethrown unchanged.
            if (e.code == "AGENT_SESSION_LIMIT") {
                throw SessionLimitException(parseSessionSlots(e.detail), e.message ?: "云端助手名额已满")
            }
            throw e
        }
        // A missing or blank sessionId is treated as a server error rather than returned.
        return data.optString("sessionId").takeIf { it.isNotBlank() }
            ?: throw ApiException("AGENT_SESSION_INVALID", "服务端没有返回会话 id")
    }

    fun heartbeat(id: String) {
        jwtCall(method = "POST", path = "/api/v1/agent-sessions/$id/heartbeat", body = JSONObject())
    }

    fun release(id: String) {
        // jwtCall attaches an empty body to this DELETE because no body is passed.
        jwtCall(method = "DELETE", path = "/api/v1/agent-sessions/$id")
    }

    // ───────── 助手代理 ─────────

    /**
     * 强制非流式 + tool_choice auto + max_tokens 兜底（8192）。
     * 401 invalid_api_key 会静默重铸一次 key 重试。
     */
    fun chat(ctx: Context?, key: String, sessionId: String, body: JSONObject): JSONObject {
        // currentKey is replaced after a re-mint, and retried limits each chat call to one
        // re-mint.
        var currentKey = key
        var retried = false
        while (true) {
            // The caller's JSONObject is changed in place. For example, a body with max_tokens
            // 2048 keeps it, while one without max_tokens gets 8192.
            body.put("stream", false)
            if (!body.has("tool_choice")) body.put("tool_choice", "auto")
            if (!body.has("max_tokens")) body.put("max_tokens", 8192)

            val req = Request.Builder()
                .url("${Api.BASE}/api/gateway/v1/s/$sessionId/chat/completions")
                .header("Authorization", "Bearer $currentKey")
                .post(body.toString().toRequestBody(jsonType))
                .build()

            // An empty or unparsable response becomes an empty object, so the error code falls
            // back to HTTP_<status>.
            val outcome = try {
                chatHttp.newCall(req).execute().use { res ->
                    val text = res.body?.string().orEmpty()
                    val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                    ChatOutcome(res.code, res.isSuccessful, json)
                }
            } catch (e: Exception) {
                // Reading the response body happens inside this try, so read failures also become
                // NETWORK, unlike in jwtCall.
                throw ApiException("NETWORK", "助手请求失败：${e.message}")
            }

            if (!outcome.success) {
                val err = outcome.json.optJSONObject("error")
                // For example, a 502 with no error object gives code "HTTP_502" and message
                // "助手请求失败（HTTP 502）".
                val code = err?.optString("code").orEmpty().ifBlank { "HTTP_${outcome.code}" }
                // The re-mint needs ctx; with a null ctx, or on a second 401, the error is thrown.
                if (outcome.code == 401 && code == "invalid_api_key" && !retried && ctx != null) {
                    retried = true
                    SecureStore.put(ctx, KEY_STORE, null)
                    currentKey = ensureKey(ctx)
                    continue
                }
                val msg = err?.optString("message").orEmpty().ifBlank { "助手请求失败（HTTP ${outcome.code}）" }
                throw ApiException(code, msg, err?.optJSONObject("detail"))
            }
            // The whole completion JSON is returned; there is no ok/data envelope here.
            return outcome.json
        }
    }

    private data class ChatOutcome(val code: Int, val success: Boolean, val json: JSONObject)

    // ───────── 内部 ─────────

    private fun jwtCall(method: String, path: String, body: JSONObject? = null): JSONObject {
        /**
         * Without a login token the call fails before any request is sent.
         */
        val token = Api.accessToken ?: throw ApiException("UNAUTHENTICATED", "请先登录")
        val rb = Request.Builder()
            .url(Api.BASE + path)
            .header("Authorization", "Bearer $token")
        if (body != null) {
            rb.method(method, body.toString().toRequestBody(jsonType))
        } else if (method != "GET" && method != "HEAD") {
            rb.method(method, ByteArray(0).toRequestBody(null))
        }
        // 只有建连/发送失败会被翻译为 NETWORK；读取响应时的异常原样抛出。
        val response = try {
            shortHttp.newCall(rb.build()).execute()
        } catch (e: Exception) {
            throw ApiException("NETWORK", "网络连接失败：${e.message}")
        }
        return response.use { res ->
            val text = res.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // Success needs both a 2xx status and "ok": true, so a 200 response with "ok": false
            // still throws.
            if (!res.isSuccessful || !json.optBoolean("ok", false)) {
                val err = json.optJSONObject("error")
                val code = err?.optString("code").orEmpty().ifBlank { "HTTP_${res.code}" }
                val msg = err?.optString("message").orEmpty().ifBlank { "请求失败（HTTP ${res.code}）" }
                throw ApiException(code, msg, err?.optJSONObject("detail"))
            }
            // A missing "data" gives an empty object, so callers' opt lookups fall back to their
            // defaults.
            json.optJSONObject("data") ?: JSONObject()
        }
    }
}
