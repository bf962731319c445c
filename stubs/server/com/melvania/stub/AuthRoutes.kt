/* Stand-in server (see StubServer.kt): accounts, sessions and tokens, the signed-in profile. */
package com.melvania.stub

import java.util.Base64
import org.json.JSONObject

class AuthRoutes(private val s: StubServer) : Area {
    private class Session(val account: Account, val deviceId: String, var refresh: String, val device: JSONObject = JSONObject())
    private class Access(val session: Session, var expired: Boolean = false)

    private val accounts = mutableMapOf<String, Account>()
    private val access = mutableMapOf<String, Access>()
    private val refreshes = mutableMapOf<String, Session>()
    /** Every access token issued, live or not: the account it was issued to. */
    private val issued = mutableMapOf<String, Account>()

    override fun reset() {
        accounts.clear(); access.clear(); refreshes.clear(); issued.clear()
    }

    /** The account whose live access token the header carries. */
    fun accountFor(header: String?): Account? {
        val token = header?.removePrefix("Bearer ")?.trim() ?: return null
        val a = access[token] ?: return null
        return if (a.expired) null else a.session.account
    }

    /** The account that the header's token was issued to, whatever became of the token since. */
    fun issuerOf(header: String?): Account? = issued[header?.removePrefix("Bearer ")?.trim()]

    /** Test and start hook: an account that can sign in. */
    fun addAccount(email: String, password: String, nickname: String): Account = synchronized(s) {
        Account(s.newId("u"), email, password, nickname, ::planChanged).also { accounts[email.lowercase()] = it }
    }

    private fun planChanged(a: Account) = s.realtime.publish(a.id, "entitlement.changed", JSONObject().put("plan", a.plan))

    /** Test hook: the account an email signs in to. */
    fun account(email: String): Account = synchronized(s) { accounts.getValue(email.lowercase()) }

    /** Test hook: every access token now answers 401, as after its lifetime. */
    fun expireAccessTokens() = synchronized(s) { access.values.forEach { it.expired = true } }

    fun refreshTokenCount(): Int = synchronized(s) { refreshes.size }

    /** The device id of the live session the header carries. */
    fun deviceFor(header: String?): String? =
        access[header?.removePrefix("Bearer ")?.trim()]?.takeUnless { it.expired }?.session?.deviceId

    /** The account's devices that hold a session: the device the login named, one per id. */
    fun devices(a: Account): List<JSONObject> =
        refreshes.values.filter { it.account == a }.distinctBy { it.deviceId }.map { JSONObject(it.device.toString()).put("id", it.deviceId) }

    /** Ends every session of the account on that device; false when it has none. */
    fun endDevice(a: Account, deviceId: String): Boolean {
        val gone = refreshes.values.filter { it.account == a && it.deviceId == deviceId }.toSet()
        refreshes.values.removeAll(gone)
        access.values.removeIf { it.session in gone }
        return gone.isNotEmpty()
    }

    private fun token(session: Session): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", session.account.id).put("device_id", session.deviceId)
            .put("jti", s.newId("t")).toString()
        val t = "${enc.encodeToString("{\"alg\":\"none\"}".toByteArray())}.${enc.encodeToString(payload.toByteArray())}.stand-in"
        access[t] = Access(session)
        issued[t] = session.account
        return t
    }

    private fun tokens(session: Session): JSONObject {
        session.refresh = s.newId("r") + "-" + java.util.UUID.randomUUID()
        refreshes[session.refresh] = session
        return JSONObject().put("accessToken", token(session)).put("refreshToken", session.refresh)
    }

    fun profile(a: Account) = JSONObject().put("id", a.id).put("email", a.email).put("nickname", a.nickname)
        .put("plan", a.plan)

    init {
        s.route("POST", "/api/v1/auth/register", auth = false) { c ->
            val email = c.json.optString("email").trim()
            val password = c.json.optString("password")
            if (!email.contains('@')) throw Fail(400, "INVALID_EMAIL", "邮箱格式不正确")
            if (password.length < 6) throw Fail(400, "WEAK_PASSWORD", "密码至少 6 位")
            if (accounts.containsKey(email.lowercase())) throw Fail(409, "EMAIL_TAKEN", "该邮箱已注册")
            val a = Account(s.newId("u"), email, password, c.json.optString("nickname").ifBlank { email.substringBefore('@') }, ::planChanged)
            accounts[email.lowercase()] = a
            profile(a)
        }
        s.route("POST", "/api/v1/auth/login", auth = false) { c ->
            val a = accounts[c.json.optString("account").trim().lowercase()]
            if (a == null || a.password != c.json.optString("password")) throw Fail(401, "INVALID_CREDENTIALS", "账号或密码错误")
            val device = c.json.optJSONObject("device") ?: JSONObject()
            tokens(Session(a, device.optString("deviceId").ifEmpty { "unknown" }, "", device.put("lastSeenAt", now())))
        }
        s.route("POST", "/api/v1/auth/refresh", auth = false) { c ->
            val session = refreshes.remove(c.json.optString("refreshToken"))
                ?: throw Fail(401, "INVALID_REFRESH_TOKEN", "登录已过期，请重新登录")
            tokens(session)
        }
        s.route("POST", "/api/v1/auth/logout", auth = false) { c ->
            refreshes.remove(c.json.optString("refreshToken"))?.let { gone -> access.values.removeIf { it.session == gone } }
            JSONObject()
        }
        s.route("GET", "/api/v1/me/profile") { c -> profile(c.me) }
    }
}
