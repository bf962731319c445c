/*
 * Stand-in server (see StubServer.kt): the account area. Devices (from the sessions) and their
 * revoke, each device's signing key (pushing device.trusted), change proposals with device-signed
 * decisions (the signature is checked with the registered public key over the same v3 lines the app
 * signs), the subscription and plans (the free plan unless test code sets another), licence redeem
 * (always refused), runners (pairing and revoke push runner.status), and the app's latest release
 * with a real downloadable file and its SHA-256.
 */
package com.melvania.stub

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class AccountRoutes(private val s: StubServer) : Area {
    private class Release(val info: JSONObject, val file: ByteArray)

    private val keys = mutableMapOf<String, PublicKey>() // "accountId/deviceId" → key
    private val proposals = mutableMapOf<String, JSONObject>()
    private val texts = mutableMapOf<String, Pair<String, String>>() // proposalId → (file text then, proposed text)
    private val nonces = mutableSetOf<String>()
    private val runners = mutableMapOf<String, JSONObject>()
    private var release: Release? = null
    /** Test hook: how far the server's clock runs ahead of the device's. */
    var clockAheadMs = 0L

    override fun reset() {
        keys.clear(); proposals.clear(); texts.clear(); nonces.clear(); runners.clear(); release = null; clockAheadMs = 0
    }

    /**
     * Test hook, as the release pipeline would: offers [file] as the Android build [buildNo];
     * [sha256] is the file's own digest unless a test gives another.
     */
    fun publishRelease(version: String, buildNo: Int, file: ByteArray, sha256: String = sha(file)) = synchronized(s) {
        release = Release(JSONObject().put("version", version).put("buildNo", buildNo).put("sha256", sha256)
            .put("downloadUrl", "${s.base}/api/v1/app/files/melvania-$buildNo.apk")
            .put("releaseNotes", "修复若干问题").put("forceUpdate", false), file)
    }

    /** The v3 decision lines, as the server rebuilds them from the request. */
    fun canonical(method: String, path: String, b: JSONObject): ByteArray = listOf(
        "v3", method, path, b.optString("targetSha256"), b.optString("displayedDiffSha256"), b.optString("decision"),
        b.optString("deviceId"), b.optString("proposalId"), b.optString("nonce"), b.optLong("signedAtUtc").toString(),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /** True when [signature] (Base64 DER) is [key]'s ES256 signature of [bytes]. */
    fun verify(key: PublicKey, bytes: ByteArray, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(bytes); verify(Base64.getDecoder().decode(signature)) }
    }.getOrDefault(false)

    /** Line diff: the shared head and tail stay, the middle shows as removed then added lines. */
    private fun diff(base: String, new: String): Triple<String, Int, Int> {
        val a = base.lines(); val b = new.lines()
        var head = 0
        while (head < minOf(a.size, b.size) && a[head] == b[head]) head++
        var tail = 0
        while (tail < minOf(a.size, b.size) - head && a[a.size - 1 - tail] == b[b.size - 1 - tail]) tail++
        val removed = a.subList(head, a.size - tail); val added = b.subList(head, b.size - tail)
        val text = "@@ -${head + 1},${removed.size} +${head + 1},${added.size} @@\n" +
            (removed.map { "-$it" } + added.map { "+$it" }).joinToString("\n")
        return Triple(text, added.size, removed.size)
    }

    private fun proposal(c: Call): JSONObject =
        proposals[c.param("id")]?.takeIf { it.optString("ownerId") == c.me.id } ?: throw Fail(404, "NOT_FOUND", "提案不存在")

    private fun view(p: JSONObject) = JSONObject(p.toString()).apply { remove("ownerId") }

    private fun runnerStatus(r: JSONObject, online: Boolean) = s.realtime.publish(r.optString("ownerId"), "runner.status",
        JSONObject().put("runnerName", r.optString("name")).put("online", online))

    private fun changed(p: JSONObject) = s.realtime.publish(p.optString("ownerId"), "proposal.updated",
        JSONObject().put("proposalId", p.optString("proposalId")).put("nodeId", p.optString("nodeId")).put("state", p.optString("state")))

    init {
        s.route("GET", "/api/v1/devices") { c ->
            val current = s.auth.deviceFor(c.header("Authorization"))
            val hosts = s.workspaces.all.values.filter { it.ownerId == c.me.id }.mapNotNull { it.hostDeviceId }
            JSONObject().put("items", jsonArray(s.auth.devices(c.me).map { it.put("isHost", it.optString("id") in hosts) }))
                .put("currentDeviceId", current)
        }
        s.route("DELETE", "/api/v1/devices/{id}") { c ->
            if (c.param("id") == s.auth.deviceFor(c.header("Authorization"))) throw Fail(400, "CURRENT_DEVICE", "不能移除本机")
            if (!s.auth.endDevice(c.me, c.param("id"))) throw Fail(404, "NOT_FOUND", "设备不存在")
            keys.remove("${c.me.id}/${c.param("id")}")
            JSONObject().put("revoked", true)
        }
        s.route("POST", "/api/v1/devices/me/key") { c ->
            val device = s.auth.deviceFor(c.header("Authorization")) ?: throw Fail(400, "DEVICE_UNKNOWN", "会话缺少设备信息")
            if (c.json.optString("alg") != "ES256") throw Fail(400, "KEY_ALG_UNSUPPORTED", "不支持的密钥算法")
            val key = runCatching {
                KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(c.json.optString("publicKey"))))
            }.getOrElse { throw Fail(400, "KEY_INVALID", "公钥无效") }
            keys["${c.me.id}/$device"] = key
            s.realtime.publish(c.me.id, "device.trusted", JSONObject().put("deviceId", device))
            JSONObject().put("deviceId", device).put("alg", "ES256")
        }

        // The desktop files a proposal: a new text for one file, waiting for the writer's decision;
        // targetSha256 is the file as it stands, so a decision only applies to that version.
        s.route("POST", "/api/v1/private/proposals") { c ->
            val node = s.nodes.owned(c, c.json.optString("nodeId"))
            val new = c.json.optString("newText")
            val (_, added, removed) = diff(node.text, new)
            val id = s.newId("p")
            val p = JSONObject().put("proposalId", id).put("shortId", id.takeLast(6)).put("ownerId", c.me.id)
                .put("nodeId", node.id).put("workspaceId", node.workspaceId).put("path", node.path)
                .put("summary", c.json.optString("summary")).put("added", added).put("removed", removed)
                .put("targetSha256", node.sha256).put("state", "pending").put("createdAt", now())
            proposals[id] = p; texts[id] = node.text to new
            changed(p)
            view(p)
        }
        s.route("GET", "/api/v1/private/proposals") { c ->
            val items = proposals.values.filter { p ->
                p.optString("ownerId") == c.me.id && listOf("nodeId", "state").all { k -> c.query[k].isNullOrEmpty() || p.optString(k) == c.query[k] }
            }
            JSONObject().put("items", jsonArray(items.map(::view)))
        }
        s.route("GET", "/api/v1/private/proposals/{id}") { c -> view(proposal(c)) }
        s.route("GET", "/api/v1/private/proposals/{id}/diff") { c ->
            val (base, new) = texts.getValue(proposal(c).optString("proposalId"))
            val text = diff(base, new).first
            JSONObject().put("diff", text).put("diffSha256", sha(text.toByteArray()))
        }
        s.route("POST", "/api/v1/private/proposals/{id}/decision") { c ->
            val p = proposal(c); val b = c.json
            if (p.optString("state") != "pending") throw Fail(409, "PROPOSAL_DECIDED", "提案已处理")
            val key = keys["${c.me.id}/${b.optString("deviceId")}"] ?: throw Fail(403, "DEVICE_KEY_MISSING", "本机签名密钥未登记")
            val path = "/api/v1/private/proposals/${c.param("id")}/decision"
            if (b.optString("deviceId") != s.auth.deviceFor(c.header("Authorization")) || b.optString("proposalId") != c.param("id") ||
                b.optString("keyAlgorithm") != "ES256" || !verify(key, canonical("POST", path, b), b.optString("signature"))
            ) throw Fail(403, "APPROVAL_SIGNATURE_INVALID", "审批签名校验失败")
            val serverNow = System.currentTimeMillis() + clockAheadMs
            if (Math.abs(b.optLong("signedAtUtc") - serverNow) > 5 * 60_000) {
                throw Fail(409, "APPROVAL_CLOCK_SKEW", "本机时间与服务器相差过大", JSONObject().put("serverTime", Instant.ofEpochMilli(serverNow).toString()))
            }
            if (!nonces.add(b.optString("nonce"))) throw Fail(409, "APPROVAL_REPLAY", "该审批已提交过")
            val node = s.nodes[p.optString("nodeId")]
            if (b.optString("targetSha256") != p.optString("targetSha256") || node == null || node.sha256 != p.optString("targetSha256")) {
                throw Fail(409, "PROPOSAL_STALE", "文件已变化，这条提案不能再用")
            }
            val approve = b.optString("decision") == "approve"
            val (base, new) = texts.getValue(p.optString("proposalId"))
            if (approve && b.optString("displayedDiffSha256") != sha(diff(base, new).first.toByteArray())) {
                throw Fail(409, "DIFF_MISMATCH", "差异已变化，请重新查看")
            }
            if (approve) s.nodes.writeText(node.workspaceId, node.path, new)
            p.put("state", if (approve) "approved" else "rejected").put("decidedAt", now()).put("decidedBy", b.optString("deviceId"))
            changed(p)
            view(p)
        }

        s.route("GET", "/api/v1/me/subscription") { c ->
            JSONObject().put("plan", c.me.plan).put("planName", if (c.me.plan == "free") "免费版" else c.me.plan.uppercase())
                .put("status", "active").put("expiresAt", JSONObject.NULL).put("autoRenew", false)
        }
        s.route("GET", "/api/v1/plans", auth = false) {
            JSONObject().put("rate", 1.0).put("items", jsonArray(listOf(
                JSONObject().put("id", "free").put("name", "免费版").put("priceMonthly", 0).put("summary", "基础写作与云端同步"),
                JSONObject().put("id", "pro").put("name", "Pro").put("priceMonthly", 39).put("summary", "手机写作助手与更多额度"),
                JSONObject().put("id", "ultra").put("name", "Ultra").put("priceMonthly", 99).put("summary", "全部功能与最高额度"),
            )))
        }
        // Every redeem request is refused here, whatever serial its body carries, which is never
        // read; the real service's own error code and message name an invalid or already-used
        // serial as the cause, so it would accept a valid, unused one.
        s.route("POST", "/api/v1/licenses/redeem") { throw Fail(400, "LICENSE_INVALID", "序列号无效或已被使用") }

        // A desktop pairs a runner; the writer lists and revokes them.
        s.route("POST", "/api/v1/runners") { c ->
            val id = s.newId("run")
            JSONObject().put("id", id).put("ownerId", c.me.id).put("name", c.json.optString("name")).put("online", true)
                .put("pairedAt", now()).also { runners[id] = it; runnerStatus(it, true) }
        }
        s.route("GET", "/api/v1/runners") { c -> JSONObject().put("items", jsonArray(runners.values.filter { it.optString("ownerId") == c.me.id })) }
        s.route("DELETE", "/api/v1/runners/{id}") { c ->
            val r = runners[c.param("id")]?.takeIf { it.optString("ownerId") == c.me.id } ?: throw Fail(404, "NOT_FOUND", "运行器不存在")
            runners.remove(c.param("id")); runnerStatus(r, false); JSONObject()
        }

        s.route("GET", "/api/v1/app/latest", auth = false) { c ->
            if (c.query["platform"] != "android") throw Fail(400, "PLATFORM_UNKNOWN", "未知平台")
            release?.info ?: throw Fail(404, "NOT_FOUND", "暂无版本")
        }
        s.route("GET", "/api/v1/app/files/{name}", auth = false) { release?.file ?: throw Fail(404, "NOT_FOUND", "文件不存在") }
    }
}
