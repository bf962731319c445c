package com.melvania.mobile

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.json.JSONObject

object Api {
    const val BASE = "http://203.0.113.10:10202"
    var accessToken: String? = null
        private set

    // 服务器时刻与本机时刻之差（毫秒）。
    @Volatile private var serverClockOffsetMs: Long = 0L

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

    private lateinit var appCtx: Context

    fun init(context: Context) {
        appCtx = context.applicationContext
        // 启动先从加密存储读 access token，再把遗留明文 token 迁移进加密存储。
        accessToken = SecureStore.get(appCtx, "accessToken")
        migrateLegacyPlaintextTokens()
    }

    // 把遗留明文 token 迁移进 SecureStore；已经是密文（SecureStore.isEncrypted）的一律跳过。
    private fun migrateLegacyPlaintextTokens() {
        val p = prefs()
        val (plainAccess, plainRefresh) = legacyTokensToEncrypt(
            p.getString("accessToken", null),
            p.getString("refreshToken", null),
        )
        plainAccess?.let { SecureStore.put(appCtx, "accessToken", it) }
        plainRefresh?.let { SecureStore.put(appCtx, "refreshToken", it) }
    }

    // 纯决策：从两个原始存储值挑出「需要加密的明文」。密文（isEncrypted 为真）不再
    // 加密，只取尚未迁移的明文。
    fun legacyTokensToEncrypt(rawAccess: String?, rawRefresh: String?): Pair<String?, String?> {
        val access = rawAccess?.takeIf { !SecureStore.isEncrypted(it) }
        val refresh = rawRefresh?.takeIf { !SecureStore.isEncrypted(it) }
        return access to refresh
    }

    val appContext: Context? get() = if (::appCtx.isInitialized) appCtx else null
    fun isLoggedIn(): Boolean = ::appCtx.isInitialized && accessToken != null

    private fun prefs() = appCtx.getSharedPreferences("melvania", Context.MODE_PRIVATE)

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

    fun rememberedCredentials(): Pair<String, String>? {
        if (!::appCtx.isInitialized) return null
        val account = rememberedAccount ?: return null
        val password = rememberedPassword ?: return null
        return account to password
    }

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
        if (id.isBlank()) return
        val next = seenAnnouncementIds().toMutableSet().apply { add(id) }
        // Keep it bounded to the last 200 ids.
        prefs().edit().putStringSet("seenAnnouncements", next.toList().takeLast(200).toSet()).apply()
    }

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
    fun rememberCockpit(wsId: String, raw: String) {
        if (raw.length <= 16000) {
            prefs().edit().putString("cockpit:$wsId", raw).apply()
        }
    }

    fun chapterChangedAt(wsId: String): Long = prefs().getLong("chapterChangedAt:$wsId", 0L)
    fun rememberChapterChangedAt(wsId: String, time: Long) {
        prefs().edit().putLong("chapterChangedAt:$wsId", time).apply()
    }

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

    fun cacheSizeBytes(): Long =
        appCtx.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    // —— 离线：知识库磁盘缓存 ——
    // 在 cacheDir/knowledge 下以 sha256(entryId).json 存每个条目的内容（含其知识库 baseId）。
    private fun knowledgeCacheDir(): File = File(appCtx.cacheDir, "knowledge").also { it.mkdirs() }
    private fun knowledgeCacheFile(entryId: String): File =
        File(knowledgeCacheDir(), "${sha256Hex(entryId.toByteArray())}.json")

    // 该 entryId 缓存的正文 JSON；没有缓存则为 null。
    private fun readKnowledgeCache(entryId: String): JSONObject? {
        val f = knowledgeCacheFile(entryId)
        if (!f.isFile) {
            return null
        }
        return try {
            JSONObject(f.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            runCatching { f.delete() } // corrupt cache entry — drop it so it can be refetched
            null
        }
    }

    // 存一份条目正文。
    private fun writeKnowledgeCache(entryId: String, value: JSONObject) {
        runCatching {
            val f = knowledgeCacheFile(entryId)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(value.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(f)) {
                f.delete()
                tmp.renameTo(f)
            } // write to a temp file first, then rename it over the target
        }
    }

    // 清掉某一条知识条目的缓存。
    fun clearKnowledgeEntryCache(entryId: String) {
        runCatching { knowledgeCacheFile(entryId).delete() }
    }

    // 清掉一个知识库（按 baseId）的全部缓存条目。
    fun clearKnowledgeBaseCache(baseId: String) {
        knowledgeCacheDir().listFiles()?.forEach { f ->
            runCatching {
                if (f.isFile && JSONObject(f.readText(Charsets.UTF_8)).optString("baseId") == baseId) f.delete()
            }
        }
    }

    // 清掉全部离线知识库内容（退登用）。
    fun clearKnowledgeCache() {
        runCatching { knowledgeCacheDir().deleteRecursively() }
    }

    // ── 退登 ──
    fun logout() {
        accessToken = null
        // 清掉上一个账号的离线知识库与 cockpit 缓存。
        clearKnowledgeCache()
        clearCachedCockpits()
        SecureStore.clear(appCtx)
    }

}
