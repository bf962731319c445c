package com.melvania.mobile

import android.util.Base64
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin REST client for the Melvania API.
 */
class Api {
    companion object {
        private var accessToken: String? = null
    }

    /** Skill packs. */
    fun skills(): JSONObject = call("GET", "/api/v1/skills")

    /** Publishes a custom skill pack. */
    fun importSkill(pack: JSONObject): JSONObject =
        call("POST", "/api/v1/skills", pack)

    fun trafficToday(): JSONObject = call("GET", "/api/v1/traffic/today")
    fun trafficRequests(): JSONArray = callArray("GET", "/api/v1/traffic/requests")

    /** The `device_id` claim of the current access token's payload, or null when absent or unreadable. */
    fun currentDeviceId(): String? = runCatching {
        // The token is held in the companion object, so every Api instance reads the same one. Any
        // failure below, such as a token without two dots, bad Base64 or a payload that isn't
        // JSON, ends as null through runCatching.
        val token = accessToken ?: return@runCatching null
        val payload = token.split('.').getOrNull(1) ?: return@runCatching null
        // The payload is the second dot-separated part, decoded as unpadded URL-safe Base64.
        val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        JSONObject(json).optString("device_id").ifEmpty { null }
    }.getOrNull()

    /**
     * Private proposal inbox.
     */
    fun proposals(
        nodeId: String? = null,
        annotationId: String? = null,
        state: String? = "pending",
    ): JSONArray {
        val path = buildString {
            append("/api/v1/private/proposals?")
            if (!nodeId.isNullOrBlank()) append("nodeId=").append(nodeId).append('&')
            if (!annotationId.isNullOrBlank()) append("annotationId=").append(annotationId).append('&')
            // State is appended last and without '&'. The path may still end in '?' or '&' when
            // later parameters are absent.
            if (!state.isNullOrBlank()) append("state=").append(state)
        }
        // A response without "items" gives an empty array, not null.
        return call("GET", path).optJSONArray("items") ?: JSONArray()
    }

    fun proposal(id: String): JSONObject =
        call("GET", "/api/v1/private/proposals/$id")

    fun proposalDiff(id: String): JSONObject =
        call("GET", "/api/v1/private/proposals/$id/diff")

    /**
     * Ensure the current device has a server-visible public key. The registered key is remembered per
     * device id, so the call is skipped while the stored key matches the current one.
     */
    @Throws(
        java.io.IOException::class,
        java.security.InvalidAlgorithmParameterException::class,
        java.security.KeyStoreException::class,
        java.security.NoSuchAlgorithmException::class,
        java.security.NoSuchProviderException::class,
        java.security.cert.CertificateException::class,
        org.json.JSONException::class,
    )
    fun ensureDeviceKeyRegistered() {
        val publicKey = DeviceKey.publicKeySpki()
        // A null device id yields the key "deviceKeyRegistered:null". Each device id keeps its own
        // record, so after a switch the key is sent again.
        val key = "deviceKeyRegistered:${currentDeviceId()}"
        if (prefs().getString(key, null) == publicKey) return
        val body = JSONObject().put("alg", "ES256").put("publicKey", publicKey)
        call("POST", "/api/v1/devices/me/key", body)
        // The record is written only after the POST succeeds. A failed call leaves nothing stored,
        // and the next call tries again.
        prefs().edit().putString(key, publicKey).apply()
    }

    /**
     * Approve or reject a proposal with a device-signed decision. Approving requires the diff that was shown.
     */
    fun decideProposal(id: String, approve: Boolean, shownDiff: String?): JSONObject {
        if (approve && shownDiff == null) {
            throw ApiException("DIFF_NOT_VIEWED", "请先查看差异再批准")
        }
        // Registration runs before anything is signed with DeviceKey, and only after the
        // missing-diff check has passed.
        ensureDeviceKeyRegistered()

        val proposal = proposal(id)
        val deviceId = currentDeviceId()
            ?: throw ApiException("DEVICE_KEY_MISSING", "当前登录会话缺少设备信息，请重新登录")
        val decision = if (approve) "approve" else "reject"
        // A rejection may come without a diff, and then the signed and sent digest is empty.
        val shownDigest = shownDiff?.let(DeviceKey::sha256Hex).orEmpty()
        // optString turns a JSON null into the text "null", so an explicit null is mapped to an
        // empty digest first.
        val targetDigest = proposal.optString("targetSha256").takeUnless { proposal.isNull("targetSha256") }.orEmpty()
        // The signed canonical fields and the body fields must carry the same values. Each attempt
        // draws a fresh nonce and signedAt, so a retry never reuses the first signature.
        fun submit(skewMs: Long): JSONObject {
            val nonce = DeviceKey.nonce()
            val signedAt = DeviceKey.nowSignedAtUtcMs(skewMs)
            val canonical = DeviceKey.canonicalBytes(
                method = "POST",
                apiPath = "/api/v1/private/proposals/$id/decision",
                targetSha256 = targetDigest,
                displayedDiffSha256 = shownDigest,
                decision = decision,
                deviceId = deviceId,
                proposalId = id,
                nonce = nonce,
                signedAtUtc = signedAt,
            )
            val signature = DeviceKey.sign(canonical)
            val body = JSONObject()
                .put("decision", decision)
                .put("deviceId", deviceId)
                .put("proposalId", id)
                .put("targetSha256", targetDigest)
                .put("displayedDiffSha256", shownDigest)
                .put("nonce", nonce)
                .put("signedAtUtc", signedAt)
                .put("signature", signature)
                .put("keyAlgorithm", DeviceKey.ALGORITHM_ES256)
            return call("POST", "/api/v1/private/proposals/$id/decision", body)
        }
        return try {
            submit(0)
        } catch (first: ApiException) {
            // Only the clock-skew code gets a retry. Any other ApiException propagates unchanged.
            if (first.code != "APPROVAL_CLOCK_SKEW") throw first
            // A missing, blank or unparseable serverTime rethrows the original error instead of
            // guessing a skew.
            val serverInstant = first.detail?.optString("serverTime")
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?: throw first
            // If the server reads 10:00:05 and the device reads 10:00:00, the skew is +5000 ms,
            // and it is added to the next signedAt.
            val skew = serverInstant.toEpochMilli() - System.currentTimeMillis()
            submit(skew) // Server-advertised skew gets exactly one retry; a second failure propagates.
        }
    }

    fun createAnnotation(
        fileId: String,
        startLine: Int,
        endLine: Int,
        body: String,
        assignToAgent: Boolean,
        priority: String?,
        labels: List<String>?,
        executor: String?,
        model: String?,
        anchor: AnchorSnippet? = null,
    ): JSONObject {
        val b = JSONObject()
            .put("fileId", fileId)
            .put("startLine", startLine)
            .put("endLine", endLine)
            .put("body", body)
            .put("assignToAgent", assignToAgent)
        anchor?.let {
            b.put("quote", it.quote).put("prefixText", it.prefixText).put("suffixText", it.suffixText)
            // A blank baseRevisionId is left out, while the quote and context texts are always
            // sent with an anchor.
            if (!it.baseRevisionId.isNullOrBlank()) b.put("baseRevisionId", it.baseRevisionId)
        }
        if (!priority.isNullOrBlank()) b.put("priority", priority)
        if (!labels.isNullOrEmpty()) b.put("labels", JSONArray(labels))
        if (!executor.isNullOrBlank()) b.put("executor", executor)
        if (!model.isNullOrBlank()) b.put("model", model)
        return call("POST", "/api/v1/annotations", b, authorized = true)
    }

    /** Radar Scan schedule for a workspace. */
    fun radarAuto(workspaceId: String): JSONObject =
        call("GET", "/api/v1/radar-auto/$workspaceId")

    /** Set the Radar Scan schedule. */
    fun saveRadarAuto(workspaceId: String, enabled: Boolean, cadenceHours: Int, input: JSONObject): JSONObject =
        call(
            "PUT",
            "/api/v1/radar-auto/$workspaceId",
            JSONObject().put("enabled", enabled).put("cadenceHours", cadenceHours).put("input", input),
        )

    fun agentUsageToday(): JSONObject = call("GET", "/api/v1/agent/usage/today")
    fun agentUsageDaily(from: String? = null): JSONArray =
        callArray("GET", "/api/v1/agent/usage/daily" + (if (from.isNullOrBlank()) "" else "?from=$from"))
    fun agentUsageLifetime(): JSONObject = call("GET", "/api/v1/agent/usage/lifetime")

    fun annotation(id: String): JSONObject = call("GET", "/api/v1/annotations/$id")

    fun workspaceAnnotations(workspaceId: String, limit: Int = 100): JSONArray {
        // A response without "items" gives an empty array.
        val json = call("GET", "/api/v1/annotations?workspaceId=$workspaceId&limit=$limit")
        return json.optJSONArray("items") ?: JSONArray()
    }

    fun reply(
        id: String,
        body: String,
        newStatus: String? = null,
        replyTo: String? = null,
        ifUnmodifiedSince: String? = null,
        continueWithAgent: Boolean? = null,
        executor: String? = null,
        model: String? = null,
        skillIds: List<String>? = null,
    ): JSONObject {
        val b = JSONObject().put("body", body)
        // Here only null leaves a field out, so blank strings are still sent. dispatchToAgent and
        // createAnnotation drop blank values instead.
        if (continueWithAgent != null) b.put("continueWithAgent", continueWithAgent)
        if (newStatus != null) b.put("newStatus", newStatus)
        if (replyTo != null) b.put("replyTo", replyTo)
        if (executor != null) b.put("executor", executor)
        if (model != null) b.put("model", model)
        if (!skillIds.isNullOrEmpty()) b.put("skillIds", JSONArray(skillIds))
        // The precondition only accompanies a status change.
        if (newStatus != null && ifUnmodifiedSince != null) b.put("ifUnmodifiedSince", ifUnmodifiedSince)
        return call("POST", "/api/v1/annotations/$id/replies", b)
    }

    fun setStatus(id: String, status: String, ifUnmodifiedSince: String? = null): JSONObject {
        val b = JSONObject().put("status", status)
        if (ifUnmodifiedSince != null) b.put("ifUnmodifiedSince", ifUnmodifiedSince)
        return call("PATCH", "/api/v1/annotations/$id/status", b)
    }

    /** Apply one status to all of the given annotation ids. */
    fun batchUpdateStatus(ids: List<String>, status: String): JSONObject {
        val body = JSONObject().put("ids", JSONArray(ids)).put("status", status)
        return call("POST", "/api/v1/annotations/batch/status", body)
    }

    /**
     * Edit a post. Send only the fields you change.
     */
    fun updateAnnotation(
        id: String,
        body: String? = null,
        priority: String? = null,
        labels: List<String>? = null,
        assignedTo: String? = null,
        assignToAgent: Boolean? = null,
        promptId: String? = null,
        ifUnmodifiedSince: String? = null,
    ): JSONObject {
        // With every argument null, the PATCH goes out with an empty object.
        val b = JSONObject()
        if (body != null) b.put("body", body)
        if (priority != null) b.put("priority", priority)
        // An empty labels list is still sent as [], while createAnnotation leaves out an empty
        // list.
        if (labels != null) b.put("labels", JSONArray(labels))
        if (assignedTo != null) b.put("assignedTo", assignedTo)
        if (assignToAgent != null) b.put("assignToAgent", assignToAgent)
        if (promptId != null) b.put("promptId", promptId)
        if (ifUnmodifiedSince != null) b.put("ifUnmodifiedSince", ifUnmodifiedSince)
        return call("PATCH", "/api/v1/annotations/$id", b)
    }

    // ── Review mode. ──

    /** Node detail. */
    fun nodeDetail(nodeId: String): JSONObject = call("GET", "/api/v1/sync/nodes/$nodeId")

    /**
     * Update the node's review status and/or its `reviewable` flag; only the given fields are sent.
     */
    fun setReview(nodeId: String, reviewStatus: String? = null, reviewable: Boolean? = null): JSONObject {
        // With both arguments null, the body is an empty object.
        val b = JSONObject()
        if (reviewStatus != null) b.put("reviewStatus", reviewStatus)
        if (reviewable != null) b.put("reviewable", reviewable)
        return call("PATCH", "/api/v1/sync/nodes/$nodeId/review", b)
    }

    fun relocateAnnotation(id: String, startLine: Int, endLine: Int, ifUnmodifiedSince: String? = null): JSONObject {
        val b = JSONObject().put("startLine", startLine).put("endLine", endLine)
        if (ifUnmodifiedSince != null) b.put("ifUnmodifiedSince", ifUnmodifiedSince)
        return call("POST", "/api/v1/annotations/$id/relocate", b)
    }

    /** Event timeline of a post. */
    fun annotationEvents(id: String): JSONArray = callArray("GET", "/api/v1/annotations/$id/events")

    /** Hand a post to an agent. Blank `executor`/`model` and empty `skillIds` are left out of the request. */
    fun dispatchToAgent(
        id: String,
        executor: String? = null,
        model: String? = null,
        skillIds: List<String>? = null,
    ): JSONObject {
        val b = JSONObject()
        if (!executor.isNullOrBlank()) b.put("executor", executor)
        if (!model.isNullOrBlank()) b.put("model", model)
        if (!skillIds.isNullOrEmpty()) b.put("skillIds", JSONArray(skillIds))
        return call("POST", "/api/v1/annotations/$id/agent", b)
    }

    fun deleteAnnotation(id: String): JSONObject = call("DELETE", "/api/v1/annotations/$id")

    /**
     * Builds the quoted selection plus up to three lines of context on each side from `lines`, whose first
     * element is line `firstLine`. Returns null when the selection falls outside `lines`.
     */
    fun anchorSnippet(
        lines: List<String>,
        firstLine: Int,
        startLine: Int,
        endLine: Int,
        baseRevisionId: String?,
    ): AnchorSnippet? {
        val s = startLine - firstLine
        val e = endLine - firstLine + 1
        // firstLine=10, startLine=12, endLine=13 gives s=2 and e=4, so the quote is lines[2] and
        // lines[3]. s < e rejects endLine < startLine.
        if (s >= 0 && e <= lines.size && s < e) {
            // The prefix is either exactly three lines or empty, never a partial one. The suffix
            // takes up to three lines and fewer near the end of lines.
            return AnchorSnippet(
                lines.subList(s, e).joinToString("\n"),
                if (startLine >= 4 && s >= 3) lines.subList(s - 3, s).joinToString("\n") else "",
                lines.subList(e, minOf(lines.size, e + 3)).joinToString("\n"),
                baseRevisionId,
            )
        }
        return null
    }
}
