/*
 * Acts as the app's one client for the backend's JSON HTTP API and as its store for local settings
 * and small caches. Most endpoint wrappers go through call or callArray: they build a request with
 * the bearer token, execute it while recording the server clock from the Date header, and unwrap
 * the response envelope. On a 401 they refresh the tokens once under a lock, then retry. Tokens
 * and remembered credentials live in SecureStore, while preferences, per-workspace caches and
 * short-story records live in the private "melvania" SharedPreferences. Knowledge entries are
 * cached as files under cacheDir, and init must run before almost everything else.
 */
package com.melvania.mobile

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each network method runs OkHttp's blocking execute on the calling thread, so callers must stay
 * off Android's main thread, where network access throws NetworkOnMainThreadException. State such
 * as accessToken and the clock offset is shared by every caller of this single object.
 */
object Api {
    // The server's address; the system property melvania.api.base points it elsewhere (a stand-in).
    val BASE: String = System.getProperty("melvania.api.base") ?: "http://203.0.113.10:10202"
    /**
     * Set only from inside this object: init loads it from SecureStore, saveTokens replaces it and
     * logout nulls it. request reads it when a request is built, so a null value sends the request
     * without an Authorization header.
     */
    var accessToken: String? = null
        private set

    // 服务器时刻与本机时刻之差（毫秒）。
    @Volatile private var serverClockOffsetMs: Long = 0L

    /**
     * Default client for every request. refresh and logoutRemote call it directly instead of going
     * through execute, so their responses never update the server clock offset.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // 助手 AI 设置保存是慢速接口，单独放宽读超时到 120s；其它请求仍用上面的 60s。
    private val assistantSettingsHttp = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // 会话过期标记：保存新 token 时复位为 false。
    val sessionExpired = MutableStateFlow(false)

    // 串行化 accessToken 刷新。
    private val refreshLock = Any()

    /**
     * Application context captured by init. Most members reach it through prefs() or SecureStore
     * and throw UninitializedPropertyAccessException before init. appContext, isLoggedIn and
     * rememberedCredentials check isInitialized first and answer null or false instead.
     */
    private lateinit var appCtx: Context

    fun init(context: Context) {
        // Holding the application context rather than the given one keeps an Activity from being
        // retained by this process-wide object.
        appCtx = context.applicationContext
        // 启动先从加密存储读 access token，再把遗留明文 token 迁移进加密存储。
        accessToken = SecureStore.get(appCtx, "accessToken")
        // Runs after the token is loaded. On the launch that performs the migration, accessToken
        // still holds whatever SecureStore had before, and the migrated token is read on the next
        // init.
        migrateLegacyPlaintextTokens()
    }

    // 把遗留明文 token 迁移进 SecureStore；已经是密文（SecureStore.isEncrypted）的一律跳过。
    private fun migrateLegacyPlaintextTokens() {
        val p = prefs()
        // Reads the raw values kept under the same key names in the plain "melvania" preferences
        // and asks legacyTokensToEncrypt which of them still need moving.
        val (plainAccess, plainRefresh) = legacyTokensToEncrypt(
            p.getString("accessToken", null),
            p.getString("refreshToken", null),
        )
        // Each value is written only when non-null, so an already encrypted or absent value leaves
        // the matching SecureStore entry as it is.
        plainAccess?.let { SecureStore.put(appCtx, "accessToken", it) }
        plainRefresh?.let { SecureStore.put(appCtx, "refreshToken", it) }
    }

    // 纯决策：从两个原始存储值挑出「需要加密的明文」。密文（isEncrypted 为真）不再
    // 加密，只取尚未迁移的明文。
    fun legacyTokensToEncrypt(rawAccess: String?, rawRefresh: String?): Pair<String?, String?> {
        // Example: a plaintext access token and an already encrypted refresh token yield
        // (plaintext, null), so only the access token is written to SecureStore. Two nulls yield
        // (null, null) and nothing is written.
        val access = rawAccess?.takeIf { !SecureStore.isEncrypted(it) }
        val refresh = rawRefresh?.takeIf { !SecureStore.isEncrypted(it) }
        return access to refresh
    }

    val appContext: Context? get() = if (::appCtx.isInitialized) appCtx else null
    /**
     * True only after init and while a token is held. It does not check that the server still
     * accepts the token; only a 401 followed by refresh reveals that.
     */
    fun isLoggedIn(): Boolean = ::appCtx.isInitialized && accessToken != null

    /**
     * Every non-secret setting and small cache below shares this one private file. Each setter
     * writes with apply(), which updates the in-memory values at once and persists them to disk
     * asynchronously.
     */
    private fun prefs() = appCtx.getSharedPreferences("melvania", Context.MODE_PRIVATE)

    /**
     * Called after login and after a successful refresh. Clearing sessionExpired here lets
     * observers leave the expired state as soon as new tokens arrive.
     */
    private fun saveTokens(access: String?, refresh: String?) {
        accessToken = access
        sessionExpired.value = false
        // token 只写入 SecureStore。
        SecureStore.put(appCtx, "accessToken", access)
        SecureStore.put(appCtx, "refreshToken", refresh)
    }

    // 「记住我」：把账号密码存进 SecureStore，登录页能直接替用户填好。
    // 读取时取不出就当没记。
    private var rememberedAccount: String?
        get() = SecureStore.get(appCtx, "rememberAccount")
        set(v) { SecureStore.put(appCtx, "rememberAccount", v) }
    private var rememberedPassword: String?
        get() = SecureStore.get(appCtx, "rememberPassword")
        set(v) { SecureStore.put(appCtx, "rememberPassword", v) }

    /**
     * Returns a pair only when both halves are stored. A lone account or a lone password counts as
     * nothing remembered.
     */
    fun rememberedCredentials(): Pair<String, String>? {
        if (!::appCtx.isInitialized) return null
        val account = rememberedAccount ?: return null
        val password = rememberedPassword ?: return null
        return account to password
    }

    /**
     * Turning save off writes null for both, so a later rememberedCredentials returns null.
     */
    fun rememberCredentials(save: Boolean, account: String, password: String) {
        if (save) {
            rememberedAccount = account
            rememberedPassword = password
        } else {
            rememberedAccount = null
            rememberedPassword = null
        }
    }

    // The "seen" set of announcements is stored locally, keyed by announcement id.
    fun seenAnnouncementIds(): Set<String> =
        prefs().getStringSet("seenAnnouncements", emptySet()) ?: emptySet()

    fun markAnnouncementSeen(id: String) {
        // Blank ids are ignored. The stored set is copied into a new mutable set before adding,
        // because the set returned by getStringSet must not be modified in place.
        if (id.isBlank()) return
        val next = seenAnnouncementIds().toMutableSet().apply { add(id) }
        // Keep it bounded to the last 200 ids.
        prefs().edit().putStringSet("seenAnnouncements", next.toList().takeLast(200).toSet()).apply()
    }

    /**
     * Assigning null removes the key, because putString with a null value acts like remove, and
     * the getter then returns null.
     */
    var writingWorkspaceId: String?
        get() = prefs().getString("writingWorkspaceId", null)
        set(v) { prefs().edit().putString("writingWorkspaceId", v).apply() }

    // 持久化缓存上限（MB）与「仅 Wi-Fi 下载」开关。默认 500MB、仅 Wi-Fi。
    var cacheLimitMb: Int
        get() = prefs().getInt("cacheLimitMb", 500)
        set(v) { prefs().edit().putInt("cacheLimitMb", v).apply() }
    var wifiOnlyDownloads: Boolean
        get() = prefs().getBoolean("wifiOnlyDownloads", true)
        set(v) { prefs().edit().putBoolean("wifiOnlyDownloads", v).apply() }

    var notificationsEnabled: Boolean
        get() = prefs().getBoolean("notificationsEnabled", true)
        set(v) { prefs().edit().putBoolean("notificationsEnabled", v).apply() }

    // 阅读器：字号（sp）与是否按 Markdown 渲染。
    var readerFontSizeSp: Float
        get() = prefs().getFloat("readerFontSizeSp", 15f)
        set(v) { prefs().edit().putFloat("readerFontSizeSp", v).apply() }
    var readerMarkdown: Boolean
        get() = prefs().getBoolean("readerMarkdown", true)
        set(v) { prefs().edit().putBoolean("readerMarkdown", v).apply() }

    // 已派发任务：key → annotationId；传 null 即清除。
    fun dispatchedJob(key: String): String? = prefs().getString("job:$key", null)
    fun rememberDispatchedJob(key: String, annotationId: String?) {
        prefs().edit().apply {
            if (annotationId == null) remove("job:$key") else putString("job:$key", annotationId)
        }.apply()
    }

    // 按工作台暂存的待完成参考导入（JSONObject 串）；解析失败当没有。
    fun pendingReferenceImport(wsId: String): JSONObject? {
        // Entries are keyed "referenceImport:" plus the workspace id and hold the JSONObject's
        // string form. A stored string that no longer parses makes the getter return null, but it
        // stays in preferences until rememberReferenceImport overwrites or removes it.
        val raw = prefs().getString("referenceImport:$wsId", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }
    fun rememberReferenceImport(wsId: String, value: JSONObject?) {
        prefs().edit().apply {
            if (value == null) remove("referenceImport:$wsId") else putString("referenceImport:$wsId", value.toString())
        }.apply()
    }

    // 按工作台缓存的 cockpit 原文；超过 16000 字符的不存。
    fun cachedCockpit(wsId: String): String? = prefs().getString("cockpit:$wsId", null)
    /**
     * A string longer than 16000 characters is not written, and any value cached earlier for the
     * workspace stays in place, so cachedCockpit keeps returning that earlier value.
     */
    fun rememberCockpit(wsId: String, raw: String) {
        if (raw.length <= 16000) {
            prefs().edit().putString("cockpit:$wsId", raw).apply()
        }
    }

    /**
     * Defaults to 0L when no time has been stored for the workspace.
     */
    fun chapterChangedAt(wsId: String): Long = prefs().getLong("chapterChangedAt:$wsId", 0L)
    fun rememberChapterChangedAt(wsId: String, time: Long) {
        prefs().edit().putLong("chapterChangedAt:$wsId", time).apply()
    }

    /**
     * Called by logout. It clears CockpitReader first, then removes every preferences key with the
     * "cockpit:" prefix in one edit; the edit is skipped when there are none.
     */
    private fun clearCachedCockpits() {
        CockpitReader.clear()
        val p = prefs()
        val keys = p.all.keys.filter { it.startsWith("cockpit:") }
        if (keys.isNotEmpty()) {
            p.edit().apply { keys.forEach { remove(it) } }.apply()
        }
    }

    // 显示：是否展示点文件（如 .metadata）。
    var showDotFiles: Boolean
        get() = prefs().getBoolean("showDotFiles", false)
        set(v) { prefs().edit().putBoolean("showDotFiles", v).apply() }
    /**
     * A stored null is replaced by "light", so the getter never returns null.
     */
    var appTheme: String
        get() = prefs().getString("appTheme", "light") ?: "light"
        set(v) { prefs().edit().putString("appTheme", v).apply() }
    // 加载/启动页皮肤，默认 'default'。
    var splashSkin: String
        get() = prefs().getString("splashSkin", "default") ?: "default"
        set(v) { prefs().edit().putString("splashSkin", v).apply() }
    var uiZoom: Float
        get() = prefs().getFloat("uiZoom", 1f)
        set(v) { prefs().edit().putFloat("uiZoom", v).apply() }
    // 动态壁纸：视频 URI（未选=null）与暗化度。
    var wallpaperVideo: String?
        get() = prefs().getString("wallpaperVideo", null)
        set(v) { prefs().edit().apply { if (v == null) remove("wallpaperVideo") else putString("wallpaperVideo", v) }.apply() }
    /**
     * No range is enforced when writing; the default is 72.
     */
    var wallpaperDim: Int
        get() = prefs().getInt("wallpaperDim", 72)
        set(v) { prefs().edit().putInt("wallpaperDim", v).apply() }

    // —— 首页鲸鱼 ——
    // 是否挂在左侧边（否=右侧边）。
    var dshWhaleLeft: Boolean
        get() = prefs().getBoolean("dshWhaleLeft", false)
        set(v) { prefs().edit().putBoolean("dshWhaleLeft", v).apply() }
    // 鲸鱼竖向位置比例，默认 1。
    var dshWhaleY: Float
        get() = prefs().getFloat("dshWhaleY", 1f)
        set(v) { prefs().edit().putFloat("dshWhaleY", v).apply() }

    // 「清除缓存」：清空 cacheDir，不动登录/偏好。
    fun clearCache(): Boolean =
        appCtx.cacheDir.listFiles()?.all { it.deleteRecursively() } ?: true

    /**
     * Walks every file under cacheDir, including the knowledge cache directory, and adds up their
     * lengths; directories themselves add nothing. Because the knowledge cache lives under
     * cacheDir, clearCache also removes the offline knowledge entries.
     */
    fun cacheSizeBytes(): Long =
        appCtx.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    // —— 离线：知识库磁盘缓存 ——
    // 在 cacheDir/knowledge 下以 sha256(entryId).json 存每个条目的内容（含其知识库 baseId）。
    private fun knowledgeCacheDir(): File = File(appCtx.cacheDir, "knowledge").also { it.mkdirs() }
    /**
     * The SHA-256 hex digest gives every entry id a fixed 64-character name made only of hex
     * digits. Any id, even one containing slashes, therefore maps to a single file directly inside
     * the knowledge directory.
     */
    private fun knowledgeCacheFile(entryId: String): File =
        File(knowledgeCacheDir(), "${sha256Hex(entryId.toByteArray())}.json")

    // 该 entryId 缓存的正文 JSON；没有缓存则为 null。
    private fun readKnowledgeCache(entryId: String): JSONObject? {
        val f = knowledgeCacheFile(entryId)
        if (!f.isFile) {
            return null
        }
        // Any read or parse failure deletes the file and returns null. knowledgeEntry then
        // rethrows its network error instead of serving broken data.
        return try {
            JSONObject(f.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            runCatching { f.delete() } // corrupt cache entry — drop it so it can be refetched
            null
        }
    }

    // 存一份条目正文。
    private fun writeKnowledgeCache(entryId: String, value: JSONObject) {
        // All failures, such as a full disk, are swallowed by runCatching, so a cache write never
        // makes knowledgeEntry fail.
        runCatching {
            val f = knowledgeCacheFile(entryId)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(value.toString(), Charsets.UTF_8)
            // renameTo can fail when the target already exists on some file systems. The fallback
            // deletes the old file and tries the rename once more.
            if (!tmp.renameTo(f)) {
                f.delete()
                tmp.renameTo(f)
            } // write to a temp file first, then rename it over the target
        }
    }

    /**
     * Example: byte -1 formats as "ff", since %x treats a negative Byte as its unsigned value; 32
     * digest bytes make 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // 清掉某一条知识条目的缓存。
    fun clearKnowledgeEntryCache(entryId: String) {
        // Deletes only the hashed file for this id; a missing file is not an error.
        runCatching { knowledgeCacheFile(entryId).delete() }
    }

    // 清掉一个知识库（按 baseId）的全部缓存条目。
    fun clearKnowledgeBaseCache(baseId: String) {
        // Has to open and parse every cached file, because the file name is a hash of the entry id
        // and carries no base id. Files that cannot be read or parsed are skipped, not deleted.
        knowledgeCacheDir().listFiles()?.forEach { f ->
            runCatching {
                if (f.isFile && JSONObject(f.readText(Charsets.UTF_8)).optString("baseId") == baseId) f.delete()
            }
        }
    }

    // 清掉全部离线知识库内容（退登用）。
    fun clearKnowledgeCache() {
        // Removes the whole knowledge directory; knowledgeCacheDir() recreates it with mkdirs on
        // its next use.
        runCatching { knowledgeCacheDir().deleteRecursively() }
    }

    // ── 退登 ──
    fun logout() {
        // Clears the in-memory token first, so requests built after this point carry no
        // Authorization header. refresh also calls this when the server rejects the refresh token
        // with a 4xx status. Plain preferences such as theme, seen announcements and short-story
        // records are left as they are.
        accessToken = null
        // 清掉上一个账号的离线知识库与 cockpit 缓存。
        clearKnowledgeCache()
        clearCachedCockpits()
        SecureStore.clear(appCtx)
    }


    // ---- 注销 ----
    /** 先通知服务端作废 refresh token（失败忽略），再清除本地会话 */
    fun logoutRemote() {
        // The refresh token must be read before logout, because logout clears SecureStore. Any
        // failure of the server call, network errors included, is ignored, so the local session is
        // cleared either way.
        val rt = SecureStore.get(appCtx, "refreshToken")
        runCatching {
            if (rt != null) {
                // Built through request, so the current access token is attached too; the response
                // is closed unread.
                http.newCall(request("POST", "/api/v1/auth/logout", JSONObject().put("refreshToken", rt))).execute().close()
            }
        }
        logout()
    }

    /**
     * Fingerprint and deviceId are both "android-" plus ANDROID_ID, falling back to
     * "android-unknown" when the id is unavailable. reportDeviceLog builds the same fingerprint.
     */
    private fun deviceJson(): JSONObject {
        val aid = Settings.Secure.getString(appCtx.contentResolver, "android_id") ?: "unknown"
        return JSONObject()
            .put("fingerprint", "android-$aid")
            .put("deviceId", "android-$aid")
            .put("name", Build.MODEL ?: "Android")
            .put("platform", "android")
    }

    /**
     * Builds but does not send a request; call, callArray, fileRaw, fileChunk, refresh and
     * logoutRemote all start here. The URL is BASE plus path, so path must begin with "/" and
     * carry any query string already encoded.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        idem: Boolean = false,
        withAuth: Boolean = true,
    ): Request {
        val rb = Request.Builder().url(BASE + path)
        val payload = body?.toString()
        if (payload != null) {
            // A JSON body is serialised once and sent as UTF-8 JSON with the given method.
            rb.method(method, payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
        } else if (method != "GET" && method != "HEAD") {
            // OkHttp refuses POST, PUT and PATCH without a body, so every non-GET call without
            // JSON, such as acquireLock, still gets an empty one. GET keeps the builder's default
            // method and has no body.
            rb.method(method, ByteArray(0).toRequestBody(null)) // 无 body：显式发空请求体（无 Content-Type）
        }
        // The token is read here, when the request is built. login and refresh pass withAuth =
        // false so that no stale token travels with credentials.
        if (withAuth) accessToken?.let { rb.header("Authorization", "Bearer $it") }
        // A fresh random UUID is made per built request. createWorkspace, createDir and
        // createCloudWriterRun ask for one.
        if (idem) rb.header("Idempotency-Key", UUID.randomUUID().toString())
        return rb.build()
    }

    /**
     * Returns the envelope's "data" object, or an empty object when data is missing or is not an
     * object. An array, for instance, is read by callArray instead.
     */
    private fun parse(res: Response): JSONObject = envelope(res).optJSONObject("data") ?: JSONObject()

    /**
     * Reads the whole body as text, then sorts the response by status and content. Example
     * outcomes: a 200 with {"ok":true,"data":{...}} returns the JSON, and a 200 with ok false and
     * an error code throws that code. A 500 with an HTML page throws HTTP_500 with the 5xx text,
     * and a 204 with no body returns an empty object.
     */
    private fun envelope(res: Response): JSONObject {
        val text = res.body?.string().orEmpty()
        val json = runCatching { if (text.isNotEmpty()) JSONObject(text) else JSONObject() }.getOrNull()
        if (json == null) {
            if (!res.isSuccessful) throw ApiException("HTTP_${res.code}", httpErrorText(res.code))
            return JSONObject()
        }
        // A missing "ok" counts as true, so a successful response without the field is accepted.
        if (res.isSuccessful && json.optBoolean("ok", true)) return json
        val err = json.optJSONObject("error")
        // A blank or missing error code or message falls back to HTTP_<status> and the text from
        // httpErrorText; detail stays null when absent.
        throw ApiException(
            err?.optString("code")?.takeIf { it.isNotBlank() } ?: "HTTP_${res.code}",
            err?.optString("message")?.takeIf { it.isNotBlank() } ?: httpErrorText(res.code),
            err?.optJSONObject("detail"),
        )
    }

    /** 把 HTTP 错误码翻成简短中文；服务端 message 非空时优先用服务端的 */
    private fun httpErrorText(code: Int): String = when {
        // Example: 418 falls through to the else branch and reads 请求失败（HTTP 418）, while 503 is
        // caught by the 5xx branch.
        code == 401 -> "登录已过期，请重新登录"
        code == 403 -> "没有权限执行此操作"
        code == 404 -> "内容不存在或已被删除"
        code == 429 -> "操作太频繁，请稍后再试"
        code >= 500 -> "服务暂时不可用，请稍后重试"
        else -> "请求失败（HTTP $code）"
    }

    /**
     * Every IOException from OkHttp, such as a timeout, a DNS failure or a refused connection,
     * becomes ApiException code NETWORK, which is the code knowledgeEntry checks before falling
     * back to its disk cache. Every received response, whatever its status, updates the clock
     * offset.
     */
    private fun execute(req: Request, client: OkHttpClient = http): Response = try {
        client.newCall(req).execute().also { noteServerClock(it.header("Date")) }
    } catch (e: IOException) { throw ApiException("NETWORK", "网络连接失败，请检查网络后重试") }

    /** 估算的"服务器当前时间"（毫秒），扣除本机时钟的偏差 */
    fun serverNowMs(): Long = System.currentTimeMillis() + serverClockOffsetMs

    /**
     * Example: a Date header of 12:00:05 GMT read while the local clock shows 12:00:00 stores an
     * offset of +5000 ms, so serverNowMs adds 5000 to local time. A missing or malformed header
     * fails inside runCatching and keeps the previous offset. The header has one-second
     * resolution, so the offset is only accurate to about a second.
     */
    private fun noteServerClock(dateHeader: String?) {
        val server = runCatching {
            ZonedDateTime.parse(dateHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        }.getOrNull() ?: return
        serverClockOffsetMs = server - System.currentTimeMillis()
    }

    /**
     * Sends one JSON request and returns its data object. The token in use is captured before
     * sending, so that after a 401 refresh can tell whether another thread has already replaced
     * it.
     */
    private fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        idem: Boolean = false,
        retry: Boolean = true,
        withAuth: Boolean = true,
        client: OkHttpClient = http,
    ): JSONObject {
        val sent = accessToken
        // A 401 triggers at most one refresh and one retry: the retry passes retry = false, so a
        // second 401 goes to parse and throws. Calls made with withAuth = false never retry, so a
        // 401 from login is reported as an error.
        execute(request(method, path, body, idem, withAuth), client).use { res ->
            if (res.code == 401 && retry && withAuth && refresh(sent)) return call(method, path, body, idem, false, withAuth, client)
            return parse(res)
        }
    }

    /** 下载 raw 文件字节；401 时自动刷新令牌后重试 */
    @Throws(ApiException::class, IOException::class)
    fun fileRaw(nodeId: String): ByteArray {
        // Returns the success body as raw bytes instead of passing it through envelope, and reads
        // the whole file into memory; fileChunk is the ranged alternative.
        val path = "/api/v1/sync/nodes/$nodeId/raw"
        val sent = accessToken
        // sent is the token this request carried, handed to refresh for the same stale-token check
        // as in call.
        execute(request("GET", path)).use { res ->
            if (res.code == 401 && refresh(sent)) return fileRaw(nodeId)
            if (!res.isSuccessful) {
                // On failure the body is read as JSON to pull out the error code, message and
                // detail. A body that does not parse yields no error object, and the code falls
                // back to HTTP_<status>.
                val err = runCatching { JSONObject(res.body?.string() ?: "{}") }.getOrDefault(JSONObject()).optJSONObject("error")
                throw ApiException(err?.optString("code") ?: "HTTP_${res.code}", err?.optString("message") ?: "HTTP ${res.code}", err?.optJSONObject("detail"))
            }
            return res.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Builds the request by hand because the body is raw PNG bytes rather than JSON, so request()
     * cannot be used; baseVersion travels in X-MelvaNia-Base-Version. The success body still goes
     * through parse, so errors are thrown as for any call.
     */
    fun saveCloudBookCover(workspaceId: String, bytes: ByteArray, baseVersion: String, retry: Boolean = true): JSONObject {
        val sent = accessToken
        val request = Request.Builder()
            .url("$BASE/api/v1/workspaces/$workspaceId/cloud/book-cover")
            .put(bytes.toRequestBody("image/png".toMediaType()))
            .header("X-MelvaNia-Base-Version", baseVersion)
        sent?.let { request.header("Authorization", "Bearer $it") }
        // After a successful refresh it retries once with retry = false, so a second 401 is
        // reported. The retry reads accessToken again and picks up the refreshed token.
        execute(request.build()).use { res ->
            if (res.code == 401 && retry && refresh(sent)) return saveCloudBookCover(workspaceId, bytes, baseVersion, false)
            return parse(res)
        }
    }

    @Throws(ApiException::class, IOException::class)
    fun fileChunk(nodeId: String, offset: Long, length: Int, version: String? = null, retry: Boolean = true): FileChunk {
        // Example: offset 0, length 65536 and version "v 2" produce
        // ?offset=0&length=65536&version=v%202. Without a version the parameter is left out.
        val versionQuery = version?.let { "&version=${Uri.encode(it)}" }.orEmpty()
        val path = "/api/v1/sync/nodes/$nodeId/raw-chunk?offset=$offset&length=$length$versionQuery"
        val sent = accessToken
        execute(request("GET", path)).use { res ->
            if (res.code == 401 && retry && refresh(sent)) return fileChunk(nodeId, offset, length, version, false)
            if (!res.isSuccessful) {
                val error = runCatching { JSONObject(res.body?.string() ?: "{}").optJSONObject("error") }.getOrNull()
                val code = error?.optString("code")?.takeIf { it.isNotBlank() } ?: "HTTP_${res.code}"
                // A 404 gets its own fixed message whatever the server's text says; other codes
                // use the server message when present.
                val message = if (code == "HTTP_404") "请更新服务端后再传输大文件" else error?.optString("message") ?: "HTTP ${res.code}"
                throw ApiException(code, message, error?.optJSONObject("detail"))
            }
            // Both headers are required. A missing or non-numeric size, or a missing version,
            // throws IllegalStateException from error() rather than ApiException.
            val total = res.header("X-MelvaNia-File-Size")?.toLongOrNull() ?: error("文件大小读取失败")
            val currentVersion = res.header("X-MelvaNia-File-Version") ?: error("文件版本读取失败")
            // total is the full file size from the header, not this chunk's length. version can be
            // passed back as the version argument of the next fileChunk call.
            return FileChunk(res.body?.bytes() ?: ByteArray(0), total, currentVersion)
        }
    }

    /**
     * Follows the same 401, refresh and single retry flow as call, but returns the envelope's data
     * as an array. Data that is absent or is an object gives an empty array.
     */
    private fun callArray(method: String, path: String, body: JSONObject? = null, retry: Boolean = true): JSONArray {
        val sent = accessToken
        execute(request(method, path, body)).use { res ->
            if (res.code == 401 && retry && refresh(sent)) return callArray(method, path, body, false)
            return envelope(res).optJSONArray("data") ?: JSONArray()
        }
    }


    /**
     * Serialised on refreshLock, so concurrent 401s lead to one network refresh. Example: two
     * requests sent with token A both get a 401. The first thread to take the lock exchanges the
     * refresh token and stores B. The second enters with stale = A, sees B and returns true
     * without another network call.
     */
    private fun refresh(stale: String?): Boolean = synchronized(refreshLock) {
        if (accessToken != null && accessToken != stale) return true
        // With no stored refresh token there is nothing to exchange, and the caller then surfaces
        // the original 401.
        val rt = SecureStore.get(appCtx, "refreshToken") ?: return false
        return try {
            // withAuth = false keeps the expired access token out of the refresh request.
            http.newCall(request("POST", "/api/v1/auth/refresh", JSONObject().put("refreshToken", rt), withAuth = false))
                .execute().use { res ->
                    if (res.isSuccessful) {
                        val d = parse(res)
                        // The server may omit a new refresh token, in which case the old one is
                        // kept.
                        saveTokens(d.getString("accessToken"), d.optString("refreshToken", rt))
                        true
                    } else {
                        // Only a 4xx answer ends the session: it logs out and raises
                        // sessionExpired. Any other failure, including an exception such as a
                        // network error, returns false and leaves the stored tokens for a later
                        // attempt.
                        if (res.code in 400..499) { logout(); sessionExpired.value = true }
                        false
                    }
                }
        } catch (e: Exception) { false }
    }

    // ---- 认证 ----
    fun login(account: String, password: String): JSONObject {
        // withAuth = false both omits any old token and disables the 401 retry, so wrong
        // credentials surface as ApiException.
        val d = call("POST", "/api/v1/auth/login", JSONObject().put("account", account).put("password", password).put("device", deviceJson()), withAuth = false)
        // Tokens are stored before profile(), which needs the new token. If profile() then fails,
        // the session is kept but login throws.
        saveTokens(d.getString("accessToken"), d.optString("refreshToken"))
        return profile()
    }


    /** POST /api/v1/auth/register — 注册账号，附带本机设备信息 */
    fun register(email: String, password: String, nickname: String): JSONObject =
        call("POST", "/api/v1/auth/register", JSONObject()
            .put("email", email).put("password", password).put("nickname", nickname)
            .put("device", deviceJson()))

    fun profile(): JSONObject = call("GET", "/api/v1/me/profile")
    fun devices(): JSONObject = call("GET", "/api/v1/devices")
    fun revokeDevice(id: String): JSONObject = call("DELETE", "/api/v1/devices/$id")
    /** 已配对的运行器 */
    fun runners(): JSONObject = call("GET", "/api/v1/runners")
    fun revokeRunner(id: String): JSONObject = call("DELETE", "/api/v1/runners/$id")
    /** 助手任务队列 { items, stats } */
    fun agentTasks(): JSONObject = call("GET", "/api/v1/agent/tasks")
    fun deleteAgentTask(id: String): JSONObject = call("DELETE", "/api/v1/agent/tasks/$id")
    fun entitlements(): JSONObject = call("GET", "/api/v1/entitlements")
    /** 订阅总览 */
    fun subscriptionOverview(): JSONObject = call("GET", "/api/v1/me/subscription")
    /** 套餐列表 */
    fun publicPlans(): JSONObject = call("GET", "/api/v1/plans")
    /** 兑换 license 码 */
    fun redeemLicense(code: String): JSONObject =
        call("POST", "/api/v1/licenses/redeem", JSONObject().put("code", code))
    fun latestRelease(): JSONObject = call("GET", "/api/v1/app/latest?platform=android")

    /**
     * Only the first page, of up to 50 workspaces, is requested. The list is read from items,
     * falling back to data, and is empty when neither is an array.
     */
    fun workspaces(): JSONArray {
        val r = call("GET", "/api/v1/workspaces?Page=1&PageSize=50")
        return r.optJSONArray("items") ?: r.optJSONArray("data") ?: JSONArray()
    }

    /** 云端空间策略 */
    fun cloudSpacePolicy(): JSONObject = call("GET", "/api/v1/workspaces/cloud-policy")

    /** 创建工作区；storageMode=cloud 时带上云端同意版本 cloudConsentVersion */
    fun createWorkspace(name: String, description: String? = null,
                        storageMode: String = "local", cloudConsentVersion: String? = null): JSONObject {
        // A blank description is left out. The storageMode and the consent version are sent only
        // for cloud workspaces, and idem = true attaches an Idempotency-Key.
        val body = JSONObject().put("name", name)
        if (!description.isNullOrBlank()) body.put("description", description)
        if (storageMode == "cloud")
            body.put("storageMode", "cloud").put("cloudConsentVersion", cloudConsentVersion)
        return call("POST", "/api/v1/workspaces", body, true)
    }

    /**
     * Only non-null arguments are sent, so a call with neither sends an empty PATCH body.
     */
    fun updateWorkspace(id: String, description: String? = null, agentEnabled: Boolean? = null): JSONObject {
        val body = JSONObject()
        if (description != null) body.put("description", description)
        if (agentEnabled != null) body.put("agentEnabled", agentEnabled)
        return call("PATCH", "/api/v1/workspaces/$id", body)
    }

    fun deleteWorkspace(id: String): JSONObject = call("DELETE", "/api/v1/workspaces/$id")
    fun workspaceStats(id: String): JSONObject = call("GET", "/api/v1/workspaces/$id/stats")

    /** 文件夹下的节点（最多 500 个）；path 为空时不带 path，search 非空时按关键词过滤 */
    fun children(workspaceId: String, path: String, search: String? = null): JSONArray {
        // Example: workspace w1, path "a b" and search "x" give
        // /api/v1/sync/nodes?workspaceId=w1&path=a%20b&limit=500&search=x. An empty path lists
        // without a path filter, and the workspace id is not encoded.
        val base = if (path.isEmpty())
            "/api/v1/sync/nodes?workspaceId=$workspaceId&limit=500"
        else
            "/api/v1/sync/nodes?workspaceId=$workspaceId&path=${Uri.encode(path)}&limit=500"
        val q = if (!search.isNullOrBlank()) "&search=${Uri.encode(search)}" else ""
        // Goes through callArray, so the result is the data array and a 401 is retried once.
        return callArray("GET", base + q)
    }

    /** 新建文件夹 */
    fun createDir(workspaceId: String, path: String): JSONObject =
        call("POST", "/api/v1/sync/nodes/dir",
            JSONObject().put("workspaceId", workspaceId).put("path", path), true)


    /** 专属助手配置 */
    fun assistantSettings(workspaceId: String, request: JSONObject): JSONObject =
        call("POST", "/api/v1/private/workspaces/$workspaceId/assistant-settings", request, client = assistantSettingsHttp)

    /** 模型预设：返回 matched，没有则为 null */
    fun assistantPreset(id: String, baseUrl: String): JSONObject? =
        call("GET",
            "/api/v1/model-presets?model=${Uri.encode(id)}" +
                if (baseUrl.isBlank()) "" else "&baseUrl=${Uri.encode(baseUrl)}"
        ).optJSONObject("matched")

    // ── AI Gateway：REST API Key 与调用用量 ──
    fun gatewayKeys(): JSONArray = callArray("GET", "/api/v1/agent-gateway/keys")
    /**
     * The usage window is fixed at seven days.
     */
    fun gatewayUsage(): JSONObject = call("GET", "/api/v1/agent-gateway/usage?days=7")
    fun revokeGatewayKey(id: String): JSONObject = call("DELETE", "/api/v1/agent-gateway/keys/$id")

    // ── 助手中心：Prompt 模板 ──
    fun agentPrompts(): JSONArray = callArray("GET", "/api/v1/agent-gateway/prompts")
    fun createAgentPrompt(code: String, name: String, content: String): JSONObject =
        call("POST", "/api/v1/agent-gateway/prompts", JSONObject().put("code", code).put("name", name).put("content", content))
    fun deletePrompt(id: String): JSONObject = call("DELETE", "/api/v1/agent-gateway/prompts/$id")

    /** 本机 agent 的越界工具调用上报；返回里 terminated=true 表示会话已被服务端结束。 */
    fun reportToolViolation(sessionId: String, tool: String, code: String): JSONObject =
        call("POST", "/api/v1/agent-sessions/$sessionId/violations", JSONObject().put("tool", tool).put("code", code))

    // ── 云端写作：在云空间的书里跑一次助手，按 seq 取事件，结束后可撤销它写的改动 ──
    fun createCloudWriterRun(workspaceId: String, prompt: String, stage: String, model: String): JSONObject =
        call("POST", "/api/v1/workspaces/$workspaceId/cloud-writer/runs",
            JSONObject().put("prompt", prompt).put("stage", stage).put("model", model), idem = true)
    fun cloudWriterEvents(runId: String, afterSeq: Long): JSONObject =
        call("GET", "/api/v1/cloud-writer/runs/$runId/events?after=$afterSeq")
    fun revertCloudWriterRun(runId: String): JSONObject = call("POST", "/api/v1/cloud-writer/runs/$runId/revert")

    /**
     * 新建文件：以 createOnly 保存，不覆盖已有文件。
     * 宿主返回 VERSION_CONFLICT（文件已存在）时抛成 FILE_EXISTS，界面据此提示「同名文件已存在」
     */
    fun createFile(workspaceId: String, path: String, text: String): JSONObject {
        // operationId combines the current milliseconds with a random number from 100 to 999.
        // createOnly asks the save endpoint not to overwrite an existing file.
        val body = JSONObject().put("path", path).put("text", text).put("createOnly", true)
            .put("operationId", "create-${System.currentTimeMillis()}-${(100..999).random()}")
        try { return saveWorkspaceFile(workspaceId, body) }
        catch (e: ApiException) {
            // Only VERSION_CONFLICT is renamed, keeping the server's message and detail; the
            // fallback text is used only when the message is null. Every other error propagates
            // unchanged.
            if (e.code == "VERSION_CONFLICT")
                throw ApiException("FILE_EXISTS", e.message ?: "同名文件已经存在", e.detail)
            throw e
        }
    }

    /**
     * 保存文件：先写宿主电脑（via=host）；空间没有在线宿主（CLOUD_SPACE_NO_HOST）时改存云端（via=cloud）。
     * overwrite 时先取云端最新 sha256 作为 baseVersion
     */
    private fun saveWorkspaceFile(workspaceId: String, body: JSONObject, overwrite: Boolean = false): JSONObject =
        try {
            // The host path is tried first, and its result gets via = "host" added so callers can
            // tell where the text went.
            call("POST", "/api/v1/private/workspaces/$workspaceId/files/save", body).put("via", "host")
        } catch (e: ApiException) {
            // Any error other than CLOUD_SPACE_NO_HOST, a version conflict on the host included,
            // is rethrown without trying the cloud.
            if (e.code != "CLOUD_SPACE_NO_HOST") throw e
            if (overwrite) {
                // 覆盖时以云端最新版本作为 baseVersion
                val path = Uri.encode(body.getString("path"))
                // The path is URL-encoded for the by-path lookup. optString returns the text
                // "null" for a JSON null, so both that and a blank value count as no version and
                // abort with VERSION_CONFLICT.
                val latest = call("GET", "/api/v1/sync/nodes/by-path?workspaceId=$workspaceId&path=$path")
                    .optString("sha256").takeIf { it.isNotBlank() && it != "null" }
                    ?: throw ApiException("VERSION_CONFLICT", "无法读取文件的最新版本，请重新载入")
                // This changes the caller's body object and replaces any baseVersion that saveText
                // had put there.
                body.put("baseVersion", latest)
            }
            // The same body, now possibly carrying the cloud version, goes to the cloud save
            // endpoint, and its result is marked via = "cloud".
            call("POST", "/api/v1/workspaces/$workspaceId/cloud/files/save", body).put("via", "cloud")
        }

    /** 重命名 / 移动节点 */
    fun moveNode(nodeId: String, newPath: String): JSONObject =
        call("POST", "/api/v1/sync/move", JSONObject().put("nodeId", nodeId).put("newPath", newPath))

    /** 批量删除节点 */
    fun deleteNodes(nodeIds: List<String>): JSONObject =
        call("POST", "/api/v1/sync/delete", JSONObject().put("nodeIds", JSONArray().also { a -> nodeIds.forEach { a.put(it) } }))


    /** 读取节点文本（第一页） */
    fun nodeText(nodeId: String): JSONObject =
        call("GET", "/api/v1/sync/nodes/$nodeId/text?fromLine=1&toLine=0")

    /** 拉取整段文本：合并全部 truncated 分页（续页带上 revisionId），最多续读 200 页 */
    fun nodeTextAll(nodeId: String): JSONObject {
        val first = nodeText(nodeId)
        val all = JSONArray()
        // take copies each line entry as it is, so lines keep whatever shape the server gives
        // them, unlike fullText, which keeps only the text.
        fun take(page: JSONObject) {
            val lines = page.optJSONArray("lines") ?: return
            for (i in 0 until lines.length()) all.put(lines.get(i))
        }
        take(first)
        // The first page's revisionId is sent with every follow-up, so later pages are requested
        // for the same revision; an empty revisionId is left out.
        val rev = first.optString("revisionId")
        var page = first
        // At most 200 follow-up pages are fetched; after that, the lines gathered so far are
        // returned.
        repeat(200) { // 安全上限：最多续读 200 页
            if (!page.optBoolean("truncated") || (page.optJSONArray("lines")?.length() ?: 0) <= 0) return first.put("lines", all).put("truncated", false)
            // toLine is preferred. When it is missing, the n field of the page's last line marks
            // the end, and the next page starts one line past it.
            val next = page.optInt("toLine", page.getJSONArray("lines").let { it.getJSONObject(it.length() - 1).optInt("n") }) // 本页末行：toLine，缺省取最后一行的行号
            page = call("GET", "/api/v1/sync/nodes/$nodeId/text?fromLine=${next + 1}&toLine=0" + if (rev.isNotEmpty()) "&revisionId=$rev" else "")
            take(page)
        }
        return first.put("lines", all).put("truncated", false)
    }

    /** 读取整文件的纯文本（合并全部分页，续页带上 revisionId），连同 revisionId / revNo / 行数 / sha256 */
    fun fullText(nodeId: String): FullText {
        // Pages the same way as nodeTextAll but keeps only each line's text and joins them with
        // "\n". Example: lines "a", "b" and "c" give text "a\nb\nc" and lineCount 3. revNo and
        // sha256 come from the first page only, and an empty revisionId or sha256 becomes null.
        val first = nodeText(nodeId)
        val out = java.util.ArrayList<String>()
        fun take(page: JSONObject) {
            val lines = page.optJSONArray("lines") ?: return
            for (i in 0 until lines.length()) out.add(lines.getJSONObject(i).optString("text"))
        }
        take(first)
        val rev = first.optString("revisionId")
        var page = first
        repeat(200) { // 安全上限：最多续读 200 页
            if (!page.optBoolean("truncated") || (page.optJSONArray("lines")?.length() ?: 0) <= 0)
                return FullText(out.joinToString("\n"), rev.takeIf { it.isNotEmpty() }, first.optInt("revNo"), out.size, first.optString("sha256").takeIf { it.isNotEmpty() })
            val next = page.optInt("toLine", page.getJSONArray("lines").let { it.getJSONObject(it.length() - 1).optInt("n") }) // 本页末行：toLine，缺省取最后一行的行号
            page = call("GET", "/api/v1/sync/nodes/$nodeId/text?fromLine=${next + 1}&toLine=0" + if (rev.isNotEmpty()) "&revisionId=$rev" else "")
            take(page)
        }
        return FullText(out.joinToString("\n"), rev.takeIf { it.isNotEmpty() }, first.optInt("revNo"), out.size, first.optString("sha256").takeIf { it.isNotEmpty() })
    }

    /** 保存文本；baseVersion 非空时带上做版本校验；toUtf8 时改存 UTF-8，否则保持原编码 */
    fun saveText(workspaceId: String, path: String, text: String, baseVersion: String?, toUtf8: Boolean = false, overwrite: Boolean = false): JSONObject {
        val body = JSONObject().put("path", path).put("text", text)
            .put("encoding", if (toUtf8) "utf-8" else "keep").put("operationId", UUID.randomUUID().toString())
        // A blank baseVersion is left out, so the save carries no version check. With overwrite, a
        // cloud fallback replaces it with the cloud's latest sha256.
        if (!baseVersion.isNullOrBlank()) body.put("baseVersion", baseVersion)
        return saveWorkspaceFile(workspaceId, body, overwrite)
    }

    /** 申请编辑锁 */
    fun acquireLock(nodeId: String): JSONObject = call("POST", "/api/v1/sync/nodes/$nodeId/lock")
    fun renewLock(nodeId: String): JSONObject = call("POST", "/api/v1/sync/nodes/$nodeId/lock/renew")
    fun releaseLock(nodeId: String): JSONObject = call("DELETE", "/api/v1/sync/nodes/$nodeId/lock")

    /** 文件的标注（最多 200 条） */
    fun fileAnnotations(fileId: String): JSONArray =
        call("GET", "/api/v1/annotations?fileId=$fileId&limit=200").optJSONArray("items") ?: JSONArray()

    /** 文件标注的一页（100 条），cursor 续页 */
    fun fileAnnotationsPage(fileId: String, cursor: String? = null): JSONObject =
        call("GET", "/api/v1/annotations?fileId=$fileId&limit=100" + (if (cursor != null) "&cursor=${Uri.encode(cursor)}" else ""))

    /** 「我的任务」：按 status 查询（最多 100 条） */
    fun myAnnotations(status: String?): JSONArray =
        myAnnotationsPage(status, null, 100).optJSONArray("items") ?: JSONArray()

    /** 「我的任务」一页，cursor 续页 */
    fun myAnnotationsPage(status: String?, cursor: String?, limit: Int = 30): JSONObject {
        // status is appended as given, while cursor is URL-encoded; a blank value of either is
        // left out.
        val q = buildString {
            append("/api/v1/me/annotations?limit=$limit")
            if (!status.isNullOrBlank()) append("&status=$status")
            if (!cursor.isNullOrBlank()) append("&cursor=" + Uri.encode(cursor))
        }
        return call("GET", q)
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
        // Any failure below, such as a token without two dots, bad Base64 or a payload that isn't
        // JSON, ends as null through runCatching.
        val token = accessToken ?: return@runCatching null
        // The second dot-separated segment is the payload. URL_SAFE with NO_PADDING matches the
        // unpadded base64url form such tokens use.
        val payload = token.split('.').getOrNull(1) ?: return@runCatching null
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
        // Example: nodeId "n1" with the default state gives ?nodeId=n1&state=pending. All values
        // are appended unencoded.
        val path = buildString {
            append("/api/v1/private/proposals?")
            if (!nodeId.isNullOrBlank()) append("nodeId=").append(nodeId).append('&')
            if (!annotationId.isNullOrBlank()) append("annotationId=").append(annotationId).append('&')
            if (!state.isNullOrBlank()) append("state=").append(state)
        }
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
    /**
     * The registration is remembered under a key that includes the device id from the token, so a
     * new device id or a changed public key causes one more upload. The preference is written only
     * after call returns. If the server rejects the key, call throws, and the next attempt uploads
     * again.
     */
    fun ensureDeviceKeyRegistered() {
        val publicKey = DeviceKey.publicKeySpki()
        val key = "deviceKeyRegistered:${currentDeviceId()}"
        if (prefs().getString(key, null) == publicKey) return
        val body = JSONObject().put("alg", "ES256").put("publicKey", publicKey)
        call("POST", "/api/v1/devices/me/key", body)
        prefs().edit().putString(key, publicKey).apply()
    }

    /**
     * Approve or reject a proposal with a device-signed decision. Approving requires the diff that was shown.
     */
    fun decideProposal(id: String, approve: Boolean, shownDiff: String?): JSONObject {
        // An approval must carry the diff the user was shown, so that its hash can be signed. A
        // rejection may skip it and then signs no diff hash.
        if (approve && shownDiff == null) {
            throw ApiException("DIFF_NOT_VIEWED", "请先查看差异再批准")
        }
        // Registration runs before signing, so the server holds the public key that will verify
        // this decision.
        ensureDeviceKeyRegistered()

        // The proposal is fetched only for its targetSha256; a missing or JSON-null value is
        // signed and sent as an empty string.
        val proposal = proposal(id)
        // The device id comes from the access token. Without it the decision cannot be bound to a
        // device, so the call stops before anything is signed.
        val deviceId = currentDeviceId()
            ?: throw ApiException("DEVICE_KEY_MISSING", "当前登录会话缺少设备信息，请重新登录")
        val decision = if (approve) "approve" else "reject"
        val shownDigest = shownDiff?.let(DeviceKey::sha256Hex).orEmpty()
        val targetDigest = proposal.optString("targetSha256").takeUnless { proposal.isNull("targetSha256") }.orEmpty()
        // submit builds everything that must be fresh on each attempt: a new nonce, a new signing
        // time, the canonical bytes over method, path, digests, decision, device, proposal, nonce
        // and time, and the signature over those bytes. The body repeats each signed field, so the
        // server can rebuild the same bytes.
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
        // Example: if the server answers APPROVAL_CLOCK_SKEW with a serverTime 30 s ahead of the
        // local clock, skew is 30000 and the retry signs with a time shifted by that amount. Any
        // other error, or a skew error without a parseable ISO-8601 serverTime, rethrows the first
        // exception.
        return try {
            submit(0)
        } catch (first: ApiException) {
            if (first.code != "APPROVAL_CLOCK_SKEW") throw first
            val serverInstant = first.detail?.optString("serverTime")
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?: throw first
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
        // fileId, the line range, body and assignToAgent are always sent. Optional fields are left
        // out when null or blank, and the anchor's quote, prefix and suffix are sent together
        // whenever an anchor is given.
        val b = JSONObject()
            .put("fileId", fileId)
            .put("startLine", startLine)
            .put("endLine", endLine)
            .put("body", body)
            .put("assignToAgent", assignToAgent)
        anchor?.let {
            b.put("quote", it.quote).put("prefixText", it.prefixText).put("suffixText", it.suffixText)
            if (!it.baseRevisionId.isNullOrBlank()) b.put("baseRevisionId", it.baseRevisionId)
        }
        if (!priority.isNullOrBlank()) b.put("priority", priority)
        if (!labels.isNullOrEmpty()) b.put("labels", JSONArray(labels))
        if (!executor.isNullOrBlank()) b.put("executor", executor)
        if (!model.isNullOrBlank()) b.put("model", model)
        return call("POST", "/api/v1/annotations", b, withAuth = true)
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
        // Each optional field is sent whenever it is non-null, so an empty executor or model is
        // still sent, unlike in dispatchToAgent, which also drops blank values. skillIds is
        // dropped when empty.
        val b = JSONObject().put("body", body)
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
        // All ids go in one request, and an empty list is still sent.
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
        // labels = emptyList() sends an empty array, which differs from leaving labels null.
        val b = JSONObject()
        if (body != null) b.put("body", body)
        if (priority != null) b.put("priority", priority)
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
        // With both arguments null the PATCH body is {}.
        val b = JSONObject()
        if (reviewStatus != null) b.put("reviewStatus", reviewStatus)
        if (reviewable != null) b.put("reviewable", reviewable)
        return call("PATCH", "/api/v1/sync/nodes/$nodeId/review", b)
    }

    /**
     * startLine and endLine are always sent, ifUnmodifiedSince only when given.
     */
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

    /** 写作任务的当前状态；批注已经不在（404）时忘掉这条记录，返回 null。 */
    suspend fun jobStatus(jobKey: String, annotationId: String): JobStatus? = try {
        // A not-found error, matched by the NOT_FOUND suffix or the HTTP_404 code that envelope
        // falls back to, removes the remembered job, so dispatchedJob(jobKey) returns null
        // afterwards. Other errors propagate and keep the record.
        WritingDispatch.status(annotationId)
    } catch (e: ApiException) {
        if (!e.code.endsWith("NOT_FOUND") && e.code != "HTTP_404") throw e
        rememberDispatchedJob(jobKey, null)
        null
    }

    // ── 云端助手会话名额：占用中的会话与套餐上限；结束其中一个。 ──
    fun agentSessions(): JSONObject = call("GET", "/api/v1/agent-sessions")
    fun revokeSession(slot: SessionSlot): JSONObject = call("DELETE", "/api/v1/agent-sessions/${slot.id}")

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
        // s < e rejects an endLine before startLine. s >= 0 and e <= size reject a selection that
        // starts before the loaded lines or runs past them.
        if (s >= 0 && e <= lines.size && s < e) {
            return AnchorSnippet(
                lines.subList(s, e).joinToString("\n"),
                if (startLine >= 4 && s >= 3) lines.subList(s - 3, s).joinToString("\n") else "",
                lines.subList(e, minOf(lines.size, e + 3)).joinToString("\n"),
                baseRevisionId,
            )
        }
        return null
    }

    /**
     * Null arguments are sent as JSONObject.NULL, because org.json's put with a null value removes
     * the key. Each field is therefore always present and can be cleared explicitly.
     */
    fun updateOcrText(id: String, textContent: String?, sourceName: String?, category: String?): JSONObject =
        call("PUT", "/api/v1/ocr/texts/$id",
            JSONObject().put("textContent", textContent ?: JSONObject.NULL)
                .put("sourceName", sourceName ?: JSONObject.NULL)
                .put("category", category ?: JSONObject.NULL))

    fun getOcrText(id: String): JSONObject = call("GET", "/api/v1/ocr/texts/$id")

    /** OCR 文本库的一页（items / total / categories）；category、q 为空白时不带 */
    fun ocrTextsPage(page: Int, limit: Int, category: String? = null, q: String? = null): JSONObject =
        call("GET", "/api/v1/ocr/texts?page=$page&limit=$limit" +
            (if (!category.isNullOrBlank()) "&category=" + Uri.encode(category) else "") +
            (if (!q.isNullOrBlank()) "&q=" + Uri.encode(q) else ""))

    /** 手机端本地识别的结果存入 OCR 文本库；requestId 相同的重复提交只存一份 */
    fun submitClientOcrResult(textContent: String, sourceName: String, requestId: String): JSONObject =
        call("POST", "/api/v1/ocr/texts", JSONObject().put("textContent", textContent)
            .put("sourceName", sourceName).put("requestId", requestId).put("engine", "ML Kit"))

    /** 记录一次使用；workspaceId / nodeId 为空白时不发送 */
    fun markOcrTextUsed(id: String, workspaceId: String?, nodeId: String?, path: String): JSONObject {
        val body = JSONObject().put("path", path)
        if (!workspaceId.isNullOrBlank()) body.put("workspaceId", workspaceId)
        if (!nodeId.isNullOrBlank()) body.put("nodeId", nodeId)
        return call("POST", "/api/v1/ocr/texts/$id/use", body)
    }

    fun deleteOcrText(id: String): JSONObject = call("DELETE", "/api/v1/ocr/texts/$id")

    fun getAnnouncements(platform: String = "android"): JSONArray =
        callArray("GET", "/api/v1/announcements?platform=$platform")

    fun knowledgeInjectPreview(workspaceId: String, query: String, stage: String): JSONObject =
        call("POST", "/api/v1/knowledge/inject-preview",
            JSONObject().put("workspaceId", workspaceId).put("query", query).put("stage", stage))

    fun bookProfiles(): JSONArray = call("GET", "/api/v1/book-profiles").optJSONArray("items") ?: JSONArray()

    /** 短故事 taxonomy。 */
    fun shortTaxonomy(platform: String = "tomato-short"): JSONObject =
        call("GET", "/api/v1/story-taxonomy?platform=$platform")

    fun planPresets(): JSONObject = call("GET", "/api/v1/plan-presets")
    fun promptLibrary(): JSONObject = call("GET", "/api/v1/prompt-library")

    /** 短故事 profile：在 base 副本的 settings.short 写入 shortJson，以非书档案提交。 */
    fun putShortBookProfile(
        workspaceId: String,
        title: String,
        shortJson: String,
        base: JSONObject? = null,
    ): JSONObject {
        // The base is copied through its string form, so the caller's object is never changed.
        // settings is created when absent, and short holds shortJson as a string, not as a nested
        // object.
        val profile = if (base != null) JSONObject(base.toString()) else JSONObject()
        val settings = profile.optJSONObject("settings") ?: JSONObject().also { profile.put("settings", it) }
        settings.put("short", shortJson)
        // isBook = false marks the profile as not a book. putBookProfile then carries the copied
        // title, genre, targetChapters and settings into the body.
        return putBookProfile(workspaceId, isBook = false, base = profile, title = title)
    }

    /**
     * A missing or unparsable stored value yields an empty array, so callers never see an
     * exception.
     */
    fun shortRecords(): JSONArray =
        try { JSONArray(prefs().getString("shortRecords", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }

    /** 按 workspaceId 去重后追加一条短故事记录。 */
    fun rememberShortRecord(workspaceId: String, title: String, metaJson: String, profilePending: Boolean = false) {
        // Any record with the same workspaceId is dropped and the new one appended, so updating a
        // record moves it to the end. Entries that are not objects are dropped as well.
        val kept = JSONArray()
        val old = shortRecords()
        for (i in 0 until old.length()) {
            val r = old.optJSONObject(i) ?: continue
            if (r.optString("workspaceId") != workspaceId) kept.put(r)
        }
        kept.put(JSONObject()
            .put("workspaceId", workspaceId)
            .put("title", title)
            .put("meta", metaJson)
            .put("profilePending", profilePending))
        prefs().edit().putString("shortRecords", kept.toString()).apply()
    }

    /**
     * Filters the same way as rememberShortRecord without the append, so an unknown id writes the
     * list back unchanged.
     */
    fun forgetShortRecord(workspaceId: String) {
        val kept = JSONArray()
        val old = shortRecords()
        for (i in 0 until old.length()) {
            val r = old.optJSONObject(i) ?: continue
            if (r.optString("workspaceId") != workspaceId) kept.put(r)
        }
        prefs().edit().putString("shortRecords", kept.toString()).apply()
    }

    fun putBookProfile(workspaceId: String, isBook: Boolean?, base: JSONObject? = null, title: String? = null,
        genre: String? = null, targetChapters: Int? = null, proseOff: Boolean? = null,
        promptVariants: String? = null, deslopOn: Boolean? = null,
    ): JSONObject {
        // The write time is computed from serverNowMs rather than the raw device clock. Example
        // for profileWriteTime: serverNow 1000 with a base updatedAt of 1500 gives 1501, an
        // updatedAt of 500 gives 1000, and no base gives serverNow.
        return call("PUT", "/api/v1/book-profiles/$workspaceId",
            bookProfileBody(base, isBook, title, profileWriteTime(base, serverNowMs()),
                genre, targetChapters, proseOff, promptVariants, deslopOn))
    }

    /** 写入时戳：不早于服务器此刻，且严格晚于 base 的 updatedAt。 */
    fun profileWriteTime(base: JSONObject?, serverNow: Long): Long =
        maxOf(serverNow, (base?.optLong("updatedAt", 0L) ?: 0L) + 1L)

    /**
     * Starts from a fresh object and copies the base's non-blank title and genre, a non-null
     * targetChapters and a deep copy of settings. Each non-null argument is then applied on top,
     * so a null argument keeps the base value. updatedAt is always written last.
     */
    fun bookProfileBody(base: JSONObject?, isBook: Boolean?, title: String?,
        updatedAt: Long, genre: String? = null, targetChapters: Int? = null,
        proseOff: Boolean? = null, promptVariants: String? = null, deslopOn: Boolean? = null,
    ): JSONObject = JSONObject().apply {
        if (base != null) {
            if (base.optString("title").isNotBlank()) put("title", base.optString("title"))
            if (base.optString("genre").isNotBlank()) put("genre", base.optString("genre"))
            if (base.has("targetChapters") && !base.isNull("targetChapters")) put("targetChapters", base.optInt("targetChapters"))
            // settings is copied through its string form, so the edits below never reach the base
            // object.
            base.optJSONObject("settings")?.let { put("settings", JSONObject(it.toString())) }
        }
        // proseOff：true 显式写 proseSkill:"off"，false 删键回默认
        if (proseOff != null) {
            // Each settings flag reuses the copied settings or creates them, so an argument can
            // add settings to a profile that had none.
            val st = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (proseOff) st.put("proseSkill", "off") else st.remove("proseSkill")
        }
        // deslopOn：true 写 deslop:"on"，false 删键
        if (deslopOn != null) {
            val st = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (deslopOn) st.put("deslop", "on") else st.remove("deslop")
        }
        // promptVariants：空白删键，否则写入
        if (promptVariants != null) {
            val st = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (promptVariants.isBlank()) st.remove("promptVariants") else st.put("promptVariants", promptVariants)
        }
        when {
            // Example: the title "  Dawn " is stored as "Dawn", a blank title removes the base's
            // title, and a 100-character title keeps its first 60 characters. genre is capped at
            // 12 characters the same way.
            title == null -> Unit
            title.trim().isEmpty() -> remove("title")
            else -> put("title", title.trim().take(60))
        }
        when {
            genre == null -> Unit
            genre.trim().isEmpty() -> remove("genre")
            else -> put("genre", genre.trim().take(12))
        }
        when {
            targetChapters == null -> Unit
            // Example: 12000 becomes 9999, while 0 or a negative value removes the field.
            targetChapters > 0 -> put("targetChapters", targetChapters.coerceAtMost(9999))
            else -> remove("targetChapters")
        }
        // An explicit isBook wins; otherwise a non-null isBook from the base is kept, and when
        // neither exists the field is left out.
        val newIsBook = isBook ?: base?.takeIf { it.has("isBook") && !it.isNull("isBook") }?.optBoolean("isBook")
        if (newIsBook != null) put("isBook", newIsBook)
        put("updatedAt", updatedAt)
    }

    /**
     * Besides returning the list, it prunes the disk cache by deleting every cached entry whose
     * baseId is not among the returned bases. A failed call throws before pruning, so the cache
     * survives while offline.
     */
    fun knowledgeBases(): JSONArray {
        val items = call("GET", "/api/v1/knowledge/bases").optJSONArray("items") ?: JSONArray()
        val ids = HashSet<String>()
        for (i in 0 until items.length()) ids.add(items.optJSONObject(i)?.optString("id") ?: "")
        // 删除所属知识库已不在列表中的条目缓存
        knowledgeCacheDir().listFiles()?.forEach { f ->
            runCatching {
                if (f.isFile && JSONObject(f.readText()).optString("baseId").let { it !in ids }) f.delete()
            }
        }
        return items
    }
    fun knowledgeEntries(baseId: String, includeDisabled: Boolean = false): JSONArray {
        val qs = if (includeDisabled) "?includeDisabled=true" else ""
        return call("GET", "/api/v1/knowledge/bases/$baseId/entries$qs").optJSONArray("items") ?: JSONArray()
    }
    /**
     * The query is URL-encoded while baseId is not; at most 50 results are requested.
     */
    fun searchKnowledge(baseId: String, query: String): JSONArray =
        call("GET", "/api/v1/knowledge/search?baseId=$baseId&limit=50&q=" + Uri.encode(query))
            .optJSONArray("items") ?: JSONArray()
    fun createKnowledgeBase(name: String): JSONObject =
        call("POST", "/api/v1/knowledge/bases", JSONObject().put("name", name).put("kind", "reference"))
    /** 同一服务器上的 JSON POST：[url] 以 BASE 开头（设定集）。 */
    fun postJson(url: String, body: JSONObject): JSONObject = call("POST", url.removePrefix(BASE), body)

    fun createCanonBase(workspaceId: String, name: String): JSONObject =
        call("POST", "/api/v1/knowledge/bases",
            JSONObject().put("name", name).put("kind", "canon").put("workspaceId", workspaceId))

    fun createKnowledgeEntry(baseId: String, title: String, category: String, content: String, tags: List<String>): JSONObject =
        call("POST", "/api/v1/knowledge/entries", JSONObject()
            .put("baseId", baseId).put("title", title).put("category", category)
            .put("content", content).put("tags", JSONArray(tags)))
    /** 批量导入条目 */
    fun importKnowledgeEntries(baseId: String, items: JSONArray): JSONObject =
        call("POST", "/api/v1/knowledge/bases/$baseId/entries/import", JSONObject().put("items", items))

    /** 官方知识库目录。 */
    fun officialKnowledgeBases(): JSONArray =
        call("GET", "/api/v1/knowledge/official-bases").optJSONArray("items") ?: JSONArray()
    /** 订阅/取消知识库（POST/DELETE /knowledge/bases/{id}/subscribe）。 */
    fun setKnowledgeSubscription(baseId: String, subscribed: Boolean): JSONObject {
        // Subscribing sends an empty JSON object, while unsubscribing uses DELETE with no JSON.
        // The local cache for the base is cleared only after the server call succeeds, since call
        // throws on failure.
        val r = call(if (subscribed) "POST" else "DELETE",
            "/api/v1/knowledge/bases/$baseId/subscribe", if (subscribed) JSONObject() else null)
        // 取消订阅时清掉该库的本地缓存
        if (!subscribed) clearKnowledgeBaseCache(baseId)
        return r
    }

    /** 读条目全文（GET /knowledge/entries/{id}）。网络错误时回落到本地缓存。 */
    fun knowledgeEntry(id: String, allowCache: Boolean = true): JSONObject {
        // Only a NETWORK failure falls back to the disk copy, and only when allowCache is true.
        // Server errors, such as a missing entry, always propagate.
        val o = try {
            call("GET", "/api/v1/knowledge/entries/$id")
        } catch (e: ApiException) {
            if (allowCache && e.code == "NETWORK") readKnowledgeCache(id)?.let { return it }
            throw e
        }
        // Only responses with content and a non-blank baseId are cached, because
        // clearKnowledgeBaseCache and knowledgeBases find files by their stored baseId.
        if (o.has("content") && o.optString("baseId").isNotBlank()) writeKnowledgeCache(id, o)
        return o
    }

    /** 通用条目编辑（PATCH /knowledge/entries/{id}） */
    fun updateKnowledgeEntry(id: String, title: String?, content: String?, tags: List<String>? = null, category: String? = null): JSONObject {
        // A blank title is left out, but content, tags and category are sent whenever non-null,
        // even when empty.
        val body = JSONObject()
        if (!title.isNullOrBlank()) body.put("title", title)
        if (content != null) body.put("content", content)
        if (tags != null) body.put("tags", JSONArray(tags))
        if (category != null) body.put("category", category)
        val r = call("PATCH", "/api/v1/knowledge/entries/$id", body)
        // The cached copy is dropped after a successful edit, so an offline read cannot return the
        // old text; the next online knowledgeEntry stores the new one.
        clearKnowledgeEntryCache(id)
        return r
    }
    /** 删条目（DELETE /knowledge/entries/{id}） */
    fun deleteKnowledgeEntry(id: String): JSONObject {
        val r = call("DELETE", "/api/v1/knowledge/entries/$id")
        clearKnowledgeEntryCache(id)
        return r
    }

    fun novelPlans(workspaceId: String): JSONArray =
        call("GET", "/api/v1/knowledge/novel-plans?workspaceId=$workspaceId").optJSONArray("items") ?: JSONArray()
    /** restart=true 时重新生成。 */
    fun createNovelPlan(workspaceId: String, restart: Boolean = false): JSONObject =
        call("POST", "/api/v1/knowledge/novel-plans",
            JSONObject().put("workspaceId", workspaceId).put("restart", restart))
    /** 单份路书详情；hint 非空白时作为查询参数附上。 */
    fun novelPlan(id: String, hint: String = ""): JSONObject {
        val qs = if (hint.isBlank()) "" else "?hint=" + Uri.encode(hint)
        return call("GET", "/api/v1/knowledge/novel-plans/$id$qs")
    }


    /**
     * Result of fullText. revisionId and sha256 are null when the first page lacks them, and
     * lineCount is the number of collected text lines.
     */
    data class FullText(val text: String, val revisionId: String?, val revNo: Int, val lineCount: Int, val sha256: String? = null)

    /** A quoted passage with its surrounding text and an optional base revision. */
    data class AnchorSnippet(val quote: String, val prefixText: String, val suffixText: String, val baseRevisionId: String?)

    /**
     * total is the whole file's size and version its current version, both read from response
     * headers; bytes holds only this chunk.
     */
    data class FileChunk(val bytes: ByteArray, val total: Long, val version: String)

    /** Advances a novel plan to the given step; a blank title is left out of the request. */
    fun advanceNovelPlan(id: String, step: String, product: String, expectedStep: Int?, title: String = ""): JSONObject {
        /**
         * This helper and the three after it PATCH the same plan endpoint and differ only in the
         * keys of the body. expectedStep and a non-blank title are sent only when given.
         */
        val body = JSONObject().put("step", step).put("product", product)
        if (expectedStep != null) body.put("expectedStep", expectedStep)
        if (title.isNotBlank()) body.put("title", title)
        return call("PATCH", "/api/v1/knowledge/novel-plans/$id", body)
    }

    fun rewindNovelPlan(id: String, to: Int): JSONObject =
        call("PATCH", "/api/v1/knowledge/novel-plans/$id", JSONObject().put("rewindTo", to))

    fun editCompletedPlanStep(id: String, step: String, product: String, expectedStep: Int): JSONObject =
        call("PATCH", "/api/v1/knowledge/novel-plans/$id", JSONObject()
            .put("step", step).put("product", product).put("expectedStep", expectedStep).put("editCompleted", true))

    fun confirmPlanStepReview(id: String, step: String, expectedStep: Int): JSONObject =
        call("PATCH", "/api/v1/knowledge/novel-plans/$id", JSONObject()
            .put("clearReviewStep", step).put("expectedStep", expectedStep))

    /** Saves the plan's context; null references are left out of the request. */
    fun saveNovelPlanContext(
        id: String,
        expectedStep: Int,
        references: List<String>?,
        skills: List<String>,
        decisions: String
    ): JSONObject {
        // decisions is trimmed. references = null leaves referenceBaseIds out, while an empty list
        // sends an empty array.
        val body = JSONObject()
            .put("expectedStep", expectedStep)
            .put("skillIds", JSONArray(skills))
            .put("decisions", decisions.trim())
        if (references != null) body.put("referenceBaseIds", JSONArray(references))
        return call("PATCH", "/api/v1/knowledge/novel-plans/$id", body)
    }

    fun reportDeviceLog(level: String, content: String, appVersion: String = "1.2.0"): JSONObject =
        call("POST", "/api/v1/device-logs",
            JSONObject()
                .put("platform", "android")
                .put("deviceFingerprint", "android-" + (Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"))
                .put("appVersion", appVersion)
                .put("logLevel", level).put("logContent", content))

    /** Lists hooks for a workspace, optionally filtered by status. */
    fun getStoryHooks(workspaceId: String, status: String? = null): JSONArray {
        // workspaceId and status are appended unencoded, and a blank status is left out.
        val q = buildString {
            append("/api/v1/hooks?workspaceId=").append(workspaceId)
            if (!status.isNullOrBlank()) append("&status=").append(status)
        }
        return call("GET", q).optJSONArray("items") ?: JSONArray()
    }

    fun createStoryHook(
        workspaceId: String, title: String, detail: String? = null,
        plantedPath: String? = null, plantedChapter: Int? = null, dueChapter: Int? = null, notes: String? = null,
        kind: String? = null, readerQuestion: String? = null, priority: Int? = null, status: String? = null
    ): JSONObject {
        // Text fields are dropped when blank and numbers when null. status is dropped only when
        // null, so a blank status is still sent.
        val b = JSONObject().put("workspaceId", workspaceId).put("title", title)
        if (!detail.isNullOrBlank()) b.put("detail", detail)
        if (!plantedPath.isNullOrBlank()) b.put("plantedPath", plantedPath)
        if (plantedChapter != null) b.put("plantedChapter", plantedChapter)
        if (dueChapter != null) b.put("dueChapter", dueChapter)
        if (!notes.isNullOrBlank()) b.put("notes", notes)
        if (!kind.isNullOrBlank()) b.put("kind", kind)
        if (!readerQuestion.isNullOrBlank()) b.put("readerQuestion", readerQuestion)
        if (priority != null) b.put("priority", priority)
        if (status != null) b.put("status", status)
        return call("POST", "/api/v1/hooks", b)
    }

    /**
      * Patch editable fields. A null field is left out of the request body, as are a blank
      * title and a blank kind, so an untouched hook sends `{}`.
      */
    fun updateStoryHook(
        id: String, title: String? = null, detail: String? = null, plantedChapter: Int? = null, dueChapter: Int? = null,
        notes: String? = null, kind: String? = null, readerQuestion: String? = null, priority: Int? = null, lastAdvancedChapter: Int? = null
    ): JSONObject {
        // detail, notes and readerQuestion are sent even when empty, so passing "" clears them,
        // unlike title and kind.
        val b = JSONObject()
        if (!title.isNullOrBlank()) b.put("title", title)
        if (detail != null) b.put("detail", detail)
        if (plantedChapter != null) b.put("plantedChapter", plantedChapter)
        if (dueChapter != null) b.put("dueChapter", dueChapter)
        if (notes != null) b.put("notes", notes)
        if (!kind.isNullOrBlank()) b.put("kind", kind)
        if (readerQuestion != null) b.put("readerQuestion", readerQuestion)
        if (priority != null) b.put("priority", priority)
        if (lastAdvancedChapter != null) b.put("lastAdvancedChapter", lastAdvancedChapter)
        return call("PATCH", "/api/v1/hooks/$id", b)
    }

    /**
      * State transitions. Optional fields are OMITTED when null or blank, consistent with
      * updateStoryHook.
      */
    fun plantStoryHook(id: String, plantedPath: String? = null, plantedChapter: Int? = null): JSONObject {
        val b = JSONObject()
        if (!plantedPath.isNullOrBlank()) b.put("plantedPath", plantedPath)
        if (plantedChapter != null) b.put("plantedChapter", plantedChapter)
        return call("POST", "/api/v1/hooks/$id/plant", b)
    }
    fun resolveStoryHook(id: String, resolvedPath: String? = null, resolvedChapter: Int? = null): JSONObject {
        val b = JSONObject()
        if (!resolvedPath.isNullOrBlank()) b.put("resolvedPath", resolvedPath)
        if (resolvedChapter != null) b.put("resolvedChapter", resolvedChapter)
        return call("POST", "/api/v1/hooks/$id/resolve", b)
    }
    fun abandonStoryHook(id: String, reason: String? = null): JSONObject {
        val b = JSONObject()
        if (!reason.isNullOrBlank()) b.put("reason", reason)
        return call("POST", "/api/v1/hooks/$id/abandon", b)
    }
    fun reopenStoryHook(id: String): JSONObject =
        call("POST", "/api/v1/hooks/$id/reopen", JSONObject())

    fun deleteStoryHook(id: String): JSONObject = call("DELETE", "/api/v1/hooks/$id")

    // ── 电脑端（宿主）与助手任务 ──
    /** 空间托管电脑上的写作助手：是否在线、就绪，可选的助手与生图助手 */
    fun desktopAgent(workspaceId: String): JSONObject = call("GET", "/api/v1/workspaces/$workspaceId/desktop-agent")

    /** 空间的托管电脑（hostDeviceId 为 null 表示没有） */
    fun hostInfo(workspaceId: String): JSONObject = call("GET", "/api/v1/workspaces/$workspaceId/host")

    /** 取消一个助手任务 */
    fun cancelAgentTask(taskId: String): JSONObject = call("POST", "/api/v1/agent/tasks/$taskId/cancel")
}
