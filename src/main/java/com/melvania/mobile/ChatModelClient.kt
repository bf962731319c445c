package com.melvania.mobile

import android.content.Context
import org.json.JSONObject

/**
 * Model client that sends every chat request of one conversation through
 * the gateway with the same key and session id.
 */
internal class ChatModelClient(
    private val ctx: Context,
    private val key: String,
    private val sessionId: String,
) : ModelClient {
    /**
     * Key and session id are fixed per instance, so every request shares them.
     */
    override fun chat(body: JSONObject): JSONObject =
        AgentGateway.chat(ctx, key, sessionId, body)
}
