/*
 * Stand-in for the MelvaNia server, which can't be had here: a small working server on a free
 * local port (okhttp's MockWebServer carries it), keeping its own data in memory. Each area of the
 * API lives in its own file as a Routes class that registers its endpoints; they answer in the
 * server's envelope, {"ok":true,"data":…} or {"ok":false,"error":{"code","message"}}.
 * Tests and the start command run it in-process and point the app at it with the system property
 * melvania.api.base.
 */
package com.melvania.stub

import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** An answer that isn't a success: the status and the error's code and message. */
class Fail(val status: Int, val code: String, message: String, val detail: JSONObject? = null) : Exception(message)

/** One request as a route sees it. */
class Call(val req: RecordedRequest, val params: Map<String, String>, val query: Map<String, String>, val user: Account?) {
    val method: String get() = req.method ?: "GET"
    val bytes: ByteArray by lazy { req.body.clone().readByteArray() }
    val json: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8)) }
    fun header(name: String): String? = req.getHeader(name)
    fun param(name: String): String = params.getValue(name)
    /** The signed-in account; a route that needs one answers 401 without it. */
    val me: Account get() = user ?: throw Fail(401, "UNAUTHORIZED", "登录已过期，请重新登录")
}

class Account(val id: String, val email: String, var password: String, var nickname: String, private val planChanged: (Account) -> Unit = {}) {
    /** Only test code changes it; the account's links then hear entitlement.changed. */
    var plan = "free"
        set(value) { field = value; planChanged(this) }
}

private class Route(val method: String, val pattern: Regex, val names: List<String>, val auth: Boolean, val handle: (Call) -> Any?)

class StubServer {
    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()
    private val seq = AtomicLong()
    /** Every request seen, newest last: tests read what the app sent. */
    val requests: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(mutableListOf())

    val auth = AuthRoutes(this)
    val realtime = RealtimeRoutes(this)
    val workspaces = WorkspaceRoutes(this)
    val nodes = NodeRoutes(this)
    val annotations = AnnotationRoutes(this)
    val account = AccountRoutes(this)
    val home = HomeRoutes(this)
    val agent = AgentRoutes(this)
    val books = BookRoutes(this)
    val plans = PlanRoutes(this)
    val gateway = GatewayRoutes(this)
    val assistants = AssistantRoutes(this)
    val cloudWriter = CloudWriterRoutes(this)
    val knowledge = KnowledgeRoutes(this)
    val ocr = OcrRoutes(this)
    val story = StoryRoutes(this)
    val shorts = ShortRoutes(this)

    val base: String get() = "http://127.0.0.1:${server.port}"

    /** A fresh id with a readable prefix. */
    fun newId(prefix: String) = "$prefix-${seq.incrementAndGet()}"

    /**
     * Registers an endpoint. Path segments written {name} are parameters; auth=true makes the route
     * answer 401 unless a live access token comes with the request.
     */
    fun route(method: String, path: String, auth: Boolean = true, handle: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes.add(Route(method, pattern, names, auth, handle))
    }

    /** Forgets every account, token and area's data. */
    fun reset() {
        synchronized(this) { areas().forEach { it.reset() } }
        requests.clear()
    }

    private fun areas(): List<Area> = listOf(auth, realtime, workspaces, nodes, annotations, account, home, agent, books, plans, gateway, assistants, cloudWriter, knowledge, ocr, story, shorts)

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            requests.add(request)
            val url = request.requestUrl ?: return error(Fail(400, "BAD_REQUEST", "bad url"))
            val path = url.encodedPath
            val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
            val candidates = routes.filter { it.pattern.matches(path) }
            val route = candidates.firstOrNull { it.method == request.method }
                ?: return error(if (candidates.isEmpty()) Fail(404, "NOT_FOUND", "内容不存在或已被删除") else Fail(405, "METHOD_NOT_ALLOWED", "不支持的请求"))
            val values = route.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            return try {
                synchronized(this@StubServer) {
                    val user = auth.accountFor(request.getHeader("Authorization"))
                    if (route.auth && user == null) throw Fail(401, "UNAUTHORIZED", "登录已过期，请重新登录")
                    answer(route.handle(Call(request, route.names.zip(values).toMap(), query, user)))
                }
            } catch (f: Fail) {
                error(f)
            }
        }
    }

    private fun answer(data: Any?): MockResponse = when (data) {
        is MockResponse -> data
        is ByteArray -> MockResponse().setBody(okio.Buffer().write(data)).setHeader("Content-Type", "application/octet-stream")
        else -> json(200, JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL))
    }

    private fun error(f: Fail): MockResponse {
        val err = JSONObject().put("code", f.code).put("message", f.message)
        f.detail?.let { err.put("detail", it) }
        return json(f.status, JSONObject().put("ok", false).put("error", err))
    }

    fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    fun start(): StubServer {
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    companion object {
        /** The one server of this JVM, started on first use; the app's address points at it. */
        val shared: StubServer by lazy {
            StubServer().start().also { System.setProperty("melvania.api.base", it.base) }
        }
    }
}

/** A part of the API with its own data. */
interface Area {
    fun reset()
}

fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

fun now(): String = java.time.Instant.now().toString()
