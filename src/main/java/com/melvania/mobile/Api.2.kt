package com.melvania.mobile

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.IOException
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

object Api {
  private var accessToken: String? = null
  private lateinit var appCtx: Context
  // 服务器时钟相对本机时钟的偏差（毫秒）
  @Volatile private var serverClockOffsetMs = 0L
  private val http = OkHttpClient.Builder()
    .connectTimeout(15L, TimeUnit.SECONDS)
    .readTimeout(60L, TimeUnit.SECONDS)
    .build()
  val sessionExpired = MutableStateFlow(false)

  // ---- 注销 ----
  /** 先通知服务端作废 refresh token（失败忽略），再清除本地会话 */
  fun logoutRemote() {
    val rt = SecureStore.get(appCtx, "refreshToken")
    runCatching {
      if (rt != null) {
        http.newCall(request("POST", "/api/v1/auth/logout", JSONObject().put("refreshToken", rt))).execute().close()
      }
    }
    logout()
  }

  private fun deviceJson(): JSONObject {
    val aid = Settings.Secure.getString(appCtx.contentResolver, "android_id") ?: "unknown"
    return JSONObject()
      .put("fingerprint", "android-$aid")
      .put("deviceId", "android-$aid")
      .put("name", Build.MODEL ?: "Android")
      .put("platform", "android")
  }

  private fun request(
    method: String,
    path: String,
    body: JSONObject? = null,
    idem: Boolean = false,
    withAuth: Boolean = true,
  ): Request {
    val rb = Request.Builder().url("http://203.0.113.10:10202" + path)
    val payload = body?.toString()
    if (payload != null) {
      rb.method(method, payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
    } else if (method != "GET" && method != "HEAD") {
      rb.method(method, ByteArray(0).toRequestBody(null)) // 无 body：显式发空请求体（无 Content-Type）
    }
    if (withAuth) accessToken?.let { rb.header("Authorization", "Bearer $it") }
    if (idem) rb.header("Idempotency-Key", UUID.randomUUID().toString())
    return rb.build()
  }

  private fun parse(res: Response): JSONObject = envelope(res).optJSONObject("data") ?: JSONObject()

  private fun envelope(res: Response): JSONObject {
    val text = res.body?.string().orEmpty()
    val json = runCatching { if (text.isNotEmpty()) JSONObject(text) else JSONObject() }.getOrNull()
    if (json == null) {
      if (!res.isSuccessful) throw ApiException("HTTP_${res.code}", httpErrorText(res.code))
      return JSONObject()
    }
    if (res.isSuccessful && json.optBoolean("ok", true)) return json
    val err = json.optJSONObject("error")
    throw ApiException(
      err?.optString("code")?.takeIf { it.isNotBlank() } ?: "HTTP_${res.code}",
      err?.optString("message")?.takeIf { it.isNotBlank() } ?: httpErrorText(res.code),
      err?.optJSONObject("detail"),
    )
  }

  /** 把 HTTP 错误码翻成简短中文；服务端 message 非空时优先用服务端的 */
  private fun httpErrorText(code: Int): String = when {
    code == 401 -> "登录已过期，请重新登录"
    code == 403 -> "没有权限执行此操作"
    code == 404 -> "内容不存在或已被删除"
    code == 429 -> "操作太频繁，请稍后再试"
    code >= 500 -> "服务暂时不可用，请稍后重试"
    else -> "请求失败（HTTP $code）"
  }

  private fun execute(req: Request, client: OkHttpClient = http): Response = try {
    client.newCall(req).execute().also { noteServerClock(it.header("Date")) }
  } catch (e: IOException) { throw ApiException("NETWORK", "网络连接失败，请检查网络后重试") }

  /** 估算的"服务器当前时间"（毫秒），扣除本机时钟的偏差 */
  fun serverNowMs(): Long = System.currentTimeMillis() + serverClockOffsetMs

  private fun noteServerClock(dateHeader: String?) {
    val server = runCatching {
      ZonedDateTime.parse(dateHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
        .toInstant().toEpochMilli()
    }.getOrNull() ?: return
    serverClockOffsetMs = server - System.currentTimeMillis()
  }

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
    execute(request(method, path, body, idem, withAuth), client).use { res ->
      if (res.code == 401 && retry && withAuth && refresh(sent)) return call(method, path, body, idem, false, withAuth, client)
      return parse(res)
    }
  }

  /** 下载 raw 文件字节；401 时自动刷新令牌后重试 */
  @Throws(ApiException::class, IOException::class)
  fun fileRaw(nodeId: String): ByteArray {
    val path = "/api/v1/sync/nodes/$nodeId/raw"
    val sent = accessToken
    execute(request("GET", path)).use { res ->
      if (res.code == 401 && refresh(sent)) return fileRaw(nodeId)
      if (!res.isSuccessful) {
        val err = runCatching { JSONObject(res.body?.string() ?: "{}") }.getOrDefault(JSONObject()).optJSONObject("error")
        throw ApiException(err?.optString("code") ?: "HTTP_${res.code}", err?.optString("message") ?: "HTTP ${res.code}", err?.optJSONObject("detail"))
      }
      return res.body?.bytes() ?: ByteArray(0)
    }
  }

  fun saveCloudBookCover(workspaceId: String, bytes: ByteArray, baseVersion: String, retry: Boolean = true): JSONObject {
    val sent = accessToken
    val request = Request.Builder()
      .url("http://203.0.113.10:10202/api/v1/workspaces/$workspaceId/cloud/book-cover")
      .put(bytes.toRequestBody("image/png".toMediaType()))
      .header("X-MelvaNia-Base-Version", baseVersion)
    sent?.let { request.header("Authorization", "Bearer $it") }
    execute(request.build()).use { res ->
      if (res.code == 401 && retry && refresh(sent)) return saveCloudBookCover(workspaceId, bytes, baseVersion, false)
      return parse(res)
    }
  }

  @Throws(ApiException::class, IOException::class)
  fun fileChunk(nodeId: String, offset: Long, length: Int, version: String? = null, retry: Boolean = true): FileChunk {
    val versionQuery = version?.let { "&version=${Uri.encode(it)}" }.orEmpty()
    val path = "/api/v1/sync/nodes/$nodeId/raw-chunk?offset=$offset&length=$length$versionQuery"
    val sent = accessToken
    execute(request("GET", path)).use { res ->
      if (res.code == 401 && retry && refresh(sent)) return fileChunk(nodeId, offset, length, version, false)
      if (!res.isSuccessful) {
        val error = runCatching { JSONObject(res.body?.string() ?: "{}").optJSONObject("error") }.getOrNull()
        val code = error?.optString("code")?.takeIf { it.isNotBlank() } ?: "HTTP_${res.code}"
        val message = if (code == "HTTP_404") "请更新服务端后再传输大文件" else error?.optString("message") ?: "HTTP ${res.code}"
        throw ApiException(code, message, error?.optJSONObject("detail"))
      }
      val total = res.header("X-MelvaNia-File-Size")?.toLongOrNull() ?: error("文件大小读取失败")
      val currentVersion = res.header("X-MelvaNia-File-Version") ?: error("文件版本读取失败")
      return FileChunk(res.body?.bytes() ?: ByteArray(0), total, currentVersion)
    }
  }

  private fun callArray(method: String, path: String, body: JSONObject? = null, retry: Boolean = true): JSONArray {
    val sent = accessToken
    execute(request(method, path, body)).use { res ->
      if (res.code == 401 && retry && refresh(sent)) return callArray(method, path, body, false)
      return envelope(res).optJSONArray("data") ?: JSONArray()
    }
  }

  // 串行化令牌刷新；刷新成功后旋转令牌并回存
  private val refreshLock = Any()

  private fun refresh(stale: String?): Boolean = synchronized(refreshLock) {
    if (accessToken != null && accessToken != stale) return true
    val rt = SecureStore.get(appCtx, "refreshToken") ?: return false
    return try {
      http.newCall(request("POST", "/api/v1/auth/refresh", JSONObject().put("refreshToken", rt), withAuth = false))
        .execute().use { res ->
          if (res.isSuccessful) {
            val d = parse(res)
            saveTokens(d.getString("accessToken"), d.optString("refreshToken", rt))
            true
          } else {
            if (res.code in 400..499) { logout(); sessionExpired.value = true }
            false
          }
        }
    } catch (e: Exception) { false }
  }

  // ---- 认证 ----
  fun login(account: String, password: String): JSONObject {
    val d = call("POST", "/api/v1/auth/login", JSONObject().put("account", account).put("password", password).put("device", deviceJson()), withAuth = false)
    saveTokens(d.getString("accessToken"), d.optString("refreshToken"))
    return profile()
  }

}
