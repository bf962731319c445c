/*
 * Runs seven text-file tools that an agent model can call against one open book directory, and
 * builds their JSON function-calling definitions. execute sends each call by name to a private
 * handler. Each handler checks its arguments strictly, normalizes the path with
 * AgentToolPath.normalize and resolves it under the root, treating a null resolve as PATH_ESCAPE,
 * and only then touches the filesystem. Every failure comes back as a ToolResult carrying a
 * message and usually a code, never as a thrown exception. write_file and edit_file reserve their
 * byte count against the shared RunBudget before an atomic temp-file rename, while delete_file
 * only hands back the path for the user to confirm.
 */
package com.melvania.mobile

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mobile Agent's book-scoped text file tools.
 *
 * Every tool validates its parameters strictly (unknown field → SCHEMA_INVALID)
 * and errors are returned to the model as plain observations, never as
 * exceptions. All paths are confined to the book root.
 *
 * `delete_file` does NOT touch the filesystem: it returns the path as a
 * pending delete and the user confirms it in the UI.
 */
object AgentTools {
    /** Maximum UTF-8 bytes of one `read_file` observation. */
    private const val READ_CHUNK_BYTES = 64 * 1024

    /**
     * Cap on entries printed by list_dir; anything past it is summarized in one trailing count
     * line.
     */
    private const val MAX_LIST = 500
    /**
     * Used twice: as the maximum query length and as the maximum number of search hits.
     */
    private const val MAX_SEARCH = 100

    /** Extensions of the text files the mobile tools work on. */
    private val mobileExtensions = setOf(".md", ".txt", ".json")

    /** The seven text-file tools in the function-calling tool-definition format. */
    fun definitions(): JSONArray = JSONArray().apply {
        // The descriptions are the text the model sees, and they repeat limits the handlers
        // enforce (500 entries, 2000 lines, 64 KiB, 100 hits), so changing a constant means
        // changing this text as well.
        put(fn("list_dir", "列出书里某个目录下的文件和子目录。目录在前，同类按名称排序；最多 500 项，超出时最后一行写还有 N 项未列出。以 . 开头的项不列出。",
            props(JSONObject().put("path", stringProp("相对书根的目录路径，省略表示书根"))), emptyList()))
        // The schema default of 400 for limit must match the fallback readFile uses when limit is
        // absent.
        put(fn("read_file", "读取书里某个文本文件的一段。offset 从 0 开始；limit 最多 2000 行；单次返回超过 64 KiB 会截断，用 offset 继续读。",
            props(JSONObject()
                .put("path", stringProp("相对书根的文件路径"))
                .put("offset", intProp("从第几行开始，0 起", minimum = 0, defaultValue = 0))
                .put("limit", intProp("读几行", minimum = 1, maximum = 2000, defaultValue = 400))
            ), listOf("path")))
        put(fn("write_file", "写入书里的一个文本文件；父目录不存在会自动创建。",
            props(JSONObject()
                .put("path", stringProp("相对书根的文件路径"))
                .put("content", stringProp("要写入的完整文本内容（UTF-8）"))
            ), listOf("path", "content")))
        put(fn("edit_file", "把文件里恰好出现一次的 old 替换成 new。old 出现 0 次或多次都会失败。",
            props(JSONObject()
                .put("path", stringProp("相对书根的文件路径"))
                .put("old", stringProp("要被替换的原文，必须在文件里恰好出现一次", minLength = 1, maxLength = 20000))
                .put("new", stringProp("替换后的文本"))
            ), listOf("path", "old", "new")))
        put(fn("search", "在书里按普通子串（不区分大小写）搜索文本文件，返回 路径:行号: 该行内容，最多 100 条。只搜允许的扩展名。",
            props(JSONObject()
                .put("query", stringProp("要搜索的普通子串（不是正则）", minLength = 1, maxLength = 100))
                .put("path", stringProp("只在这个目录下搜，省略表示书根"))
            ), listOf("query")))
        put(fn("create_dir", "创建书里的一个目录；已存在也算成功。",
            props(JSONObject().put("path", stringProp("相对书根要创建的目录路径"))), listOf("path")))
        put(fn("delete_file", "删除书里的一个文件。手机端必须由用户在界面上确认后才能删除。",
            props(JSONObject().put("path", stringProp("相对书根要删除的文件路径"))), listOf("path")))
    }

    /**
     * Execute one call against [root] (the open book). Every failure becomes
     * a one-line observation, never an exception.
     */
    fun execute(name: String, args: JSONObject, root: File, budget: RunBudget = RunBudget()): ToolResult =
        when (name) {
            "list_dir" -> listDir(args, root)
            "read_file" -> readFile(args, root)
            "write_file" -> writeFile(args, root, budget)
            "edit_file" -> editFile(args, root, budget)
            "search" -> search(args, root)
            "create_dir" -> createDir(args, root)
            "delete_file" -> deleteFile(args, root)
            else -> ToolResult("错误 UNKNOWN_TOOL：未知工具 $name", "UNKNOWN_TOOL")
        }

    /** The prototype page's read-only subset: list_dir / read_file run, any other tool is UNKNOWN_TOOL. */
    fun runTool(name: String, args: JSONObject, root: File): ToolResult =
        if (name == "list_dir" || name == "read_file") execute(name, args, root)
        else ToolResult("错误 UNKNOWN_TOOL：未知工具 $name", "UNKNOWN_TOOL")

    // ---- list_dir ----

    private fun listDir(args: JSONObject, root: File): ToolResult {
        // list_dir cannot use validate, because path is optional here, so any key other than path
        // is rejected by hand.
        if (args.keys().asSequence().any { it != "path" }) return schema("list_dir 只接受 path")
        // An absent path reaches normalize as null; the tool description calls an omitted path the
        // book root.
        val rawPath = if (args.has("path")) args.opt("path") else null
        if (rawPath != null && rawPath !is String) return schema("path 必须是字符串")
        val (path, normErr) = AgentToolPath.normalize(rawPath as? String, "list_dir", "mobile")
        if (normErr != null) return fail(normErr)
        val dir = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        if (!dir.isDirectory) return ToolResult("错误 NOT_FOUND：目录不存在 $path", null)

        // listFiles returns null on an I/O error, which is treated as an empty directory. Dot
        // entries are dropped, and sorting descending on isDirectory puts true, so directories,
        // first, followed by plain name order.
        val all = (dir.listFiles() ?: emptyArray())
            .filterNot { it.name.startsWith(".") }
            .sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name })
        val lines = all.take(MAX_LIST).map { e ->
            if (e.isDirectory) "d ${e.name}/" else "f ${e.name} (${e.length()})"
        }.toMutableList()
        // For example, 650 visible entries print 500 lines plus a note that 150 more were not
        // listed.
        if (all.size > MAX_LIST) lines.add("（还有 ${all.size - MAX_LIST} 项未列出）")
        return ToolResult(lines.joinToString("\n"), null)
    }

    // ---- read_file ----

    private fun readFile(args: JSONObject, root: File): ToolResult {
        val badFields = validate(args, setOf("path", "offset", "limit"), setOf("path"))
        if (badFields != null) return schema(badFields)
        val rawPath = args.opt("path")
        if (rawPath !is String) return schema("path 必须是字符串")
        // Any JSON number is accepted and truncated by toInt, so 2.9 becomes 2; a string or other
        // type is a schema error.
        val offset: Int = when (val o = args.opt("offset")) {
            null -> 0
            is Number -> o.toInt()
            else -> return schema("offset 必须是整数")
        }
        val limit: Int = when (val l = args.opt("limit")) {
            null -> 400
            is Number -> l.toInt()
            else -> return schema("limit 必须是整数")
        }
        // The range checks run after parsing so that default values also go through them.
        if (offset < 0) return schema("offset 不能小于 0")
        if (limit !in 1..2000) return schema("limit 必须在 1–2000 之间")
        val (path, normErr) = AgentToolPath.normalize(rawPath, "read_file", "mobile")
        if (normErr != null) return fail(normErr)
        val file = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        if (!file.isFile) return ToolResult("错误 NOT_FOUND：文件不存在 $path", null)
        // Strict UTF-8 only.
        val text = decodeUtf8(file.readBytes())
            ?: return ToolResult("错误 NOT_TEXT：文件不是合法的 UTF-8 文本", null)
        // lines() splits on \n, \r\n and \r, so a file ending in a newline has an extra empty last
        // line: "a\n" counts as 2 lines.
        val lines = text.lines()
        val total = lines.size
        val from = offset.coerceAtMost(total)
        val to = (offset + limit).coerceAtMost(total)
        val header = "[第 ${from + 1}–$to 行，共 $total 行]"
        val body = if (to > from) lines.subList(from, to).joinToString("\n") else ""
        // The header is sent alone when the range is empty, and the whole observation is capped at
        // READ_CHUNK_BYTES.
        return ToolResult(capUtf8(if (body.isEmpty()) header else "$header\n$body"), null)
    }

    // ---- write_file ----

    private fun writeFile(args: JSONObject, root: File, budget: RunBudget): ToolResult {
        val badFields = validate(args, setOf("path", "content"), setOf("path", "content"))
        if (badFields != null) return schema(badFields)
        val rawPath = args.opt("path")
        val content = args.opt("content")
        if (rawPath !is String || content !is String) return schema("path / content 必须是字符串")
        val (path, normErr) = AgentToolPath.normalize(rawPath, "write_file", "mobile")
        if (normErr != null) return fail(normErr)
        // book.json is off-limits to the tools.
        if (path == "book.json") return fail("PATH_HIDDEN")
        val target = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        if (target.isDirectory) return ToolResult("错误 NOT_FOUND：目标是目录 $path", null)
        // Reserve the write against the run budget.
        val bytes = content.toByteArray(Charsets.UTF_8)
        // A non-null return from reserve is treated as an error code. Because the reservation
        // comes first, a refused budget leaves the file untouched.
        budget.reserve(path, bytes.size, bytes.size.toLong())?.let { return fail(it) }
        // atomicWrite creates missing parent directories, which is what the description's promise
        // of auto-created parents relies on.
        if (!atomicWrite(target, bytes)) return ToolResult("错误 NOT_FOUND：写入失败 $path", null)
        return ToolResult("已写入 $path（${bytes.size} 字节）", null)
    }

    // ---- edit_file ----

    private fun editFile(args: JSONObject, root: File, budget: RunBudget): ToolResult {
        val badFields = validate(args, setOf("path", "old", "new"), setOf("path", "old", "new"))
        if (badFields != null) return schema(badFields)
        val rawPath = args.opt("path")
        val old = args.opt("old")
        val new = args.opt("new")
        if (rawPath !is String || old !is String || new !is String) return schema("path / old / new 必须是字符串")
        // The lower bound of 1 is also what keeps countOccurrences from looping, since it needs a
        // non-empty pattern.
        if (old.length !in 1..20000) return schema("old 长度必须在 1–20000 之间")
        val (path, normErr) = AgentToolPath.normalize(rawPath, "edit_file", "mobile")
        if (normErr != null) return fail(normErr)
        // book.json is off-limits to the tools.
        if (path == "book.json") return fail("PATH_HIDDEN")
        val target = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        if (!target.isFile) return ToolResult("错误 NOT_FOUND：文件不存在 $path", null)
        val text = decodeUtf8(target.readBytes())
            ?: return ToolResult("错误 NOT_TEXT：文件不是合法的 UTF-8 文本", null)
        // Counting comes before replacing so that replaceFirst only runs on an exact single match.
        // Matches are non-overlapping: in "aaa", old "aa" counts once, and the edit replaces the
        // first two characters.
        val occurrences = countOccurrences(text, old)
        if (occurrences == 0) return ToolResult("错误 EDIT_NO_MATCH：要替换的原文没有出现", null)
        if (occurrences > 1) return ToolResult("错误 EDIT_AMBIGUOUS：出现了 $occurrences 次，请带上更多上下文", null)
        // new may be empty, which turns the edit into a deletion of old.
        val updated = text.replaceFirst(old, new)
        val bytes = updated.toByteArray(Charsets.UTF_8)
        // Reserve the write against the run budget.
        budget.reserve(path, bytes.size, bytes.size.toLong())?.let { return fail(it) }
        if (!atomicWrite(target, bytes)) return ToolResult("错误 NOT_FOUND：写入失败 $path", null)
        return ToolResult("已修改 $path", null)
    }

    // ---- search ----

    private fun search(args: JSONObject, root: File): ToolResult {
        val badFields = validate(args, setOf("query", "path"), setOf("query"))
        if (badFields != null) return schema(badFields)
        val query = args.opt("query")
        // The query length limit reuses MAX_SEARCH, which is also the hit cap.
        if (query !is String || query.length !in 1..MAX_SEARCH) return schema("query 必须是 1–100 字符的字符串")
        val rawPath = if (args.has("path")) args.opt("path") else null
        if (rawPath != null && rawPath !is String) return schema("path 必须是字符串")
        val (path, normErr) = AgentToolPath.normalize(rawPath as? String, "search", "mobile")
        if (normErr != null) return fail(normErr)
        val target = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        if (!target.exists()) return ToolResult("错误 NOT_FOUND：目录不存在 $path", null)

        // A file path searches just that file. A directory is walked fully, including dot
        // directories, which are filtered out below by their relative path; sorting by path keeps
        // the hit order stable.
        val files = if (target.isFile) listOf(target) else target
            .walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.path }
            .toList()

        // Relative display paths are computed against the canonical root.
        val canonicalRoot = root.canonicalFile
        val hits = mutableListOf<String>()
        for (f in files) {
            // Display path relative to the book root, forward slashes.
            val rel = f.relativeTo(canonicalRoot).path.replace(File.separatorChar, '/')
            // Any segment starting with a dot hides the file, for example "notes/.draft/a.md" and
            // atomicWrite's ".x.tmp-…" temp files.
            if (rel.split('/').any { it.startsWith(".") }) continue
            val ext = f.extension.lowercase()
            // The comparison uses the lowercased extension, so "Ch1.MD" is searched.
            if (ext !in setOf("md", "txt", "json")) continue
            // Files that are not valid UTF-8 are skipped silently instead of failing the search.
            val text = decodeUtf8(f.readBytes()) ?: continue
            for ((i, ln) in text.lines().withIndex()) {
                if (ln.contains(query, ignoreCase = true)) {
                    // Each hit shows the 1-based line number and at most the first 200 characters
                    // of the line.
                    hits.add("$rel:${i + 1}: ${ln.take(200)}")
                    if (hits.size >= MAX_SEARCH) break
                }
            }
            // The inner break only leaves the current file; this second check stops the walk once
            // 100 hits are collected.
            if (hits.size >= MAX_SEARCH) break
        }
        // No hits gives an empty observation, not an error.
        return ToolResult(hits.joinToString("\n"), null)
    }

    // ---- create_dir ----

    private fun createDir(args: JSONObject, root: File): ToolResult {
        val badFields = validate(args, setOf("path"), setOf("path"))
        if (badFields != null) return schema(badFields)
        val rawPath = args.opt("path")
        if (rawPath !is String) return schema("path 必须是字符串")
        val (path, normErr) = AgentToolPath.normalize(rawPath, "create_dir", "mobile")
        if (normErr != null) return fail(normErr)
        val target = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        // An existing directory counts as success, while an existing file of the same name is
        // reported as an error.
        if (target.exists()) {
            return if (target.isDirectory) ToolResult("已创建目录 $path", null)
            else ToolResult("错误 NOT_FOUND：同名文件已存在 $path", null)
        }
        if (!target.mkdirs()) return ToolResult("错误 NOT_FOUND：无法创建目录 $path", null)
        return ToolResult("已创建目录 $path", null)
    }

    // ---- delete_file (human-confirmed) ----

    private fun deleteFile(args: JSONObject, root: File): ToolResult {
        val badFields = validate(args, setOf("path"), setOf("path"))
        if (badFields != null) return schema(badFields)
        val rawPath = args.opt("path")
        if (rawPath !is String) return schema("path 必须是字符串")
        val (path, normErr) = AgentToolPath.normalize(rawPath, "delete_file", "mobile")
        if (normErr != null) return fail(normErr)
        // book.json is off-limits to the tools.
        if (path == "book.json") return fail("PATH_HIDDEN")
        val target = AgentToolPath.resolve(root, path!!) ?: return fail("PATH_ESCAPE")
        if (!target.isFile) return ToolResult("错误 NOT_FOUND：文件不存在 $path", null)
        // No filesystem change here: the path is handed back as a pending
        // delete for the user to confirm.
        return ToolResult("等待用户确认删除 $path", null, path)
    }

    // ---- helpers ----

    /**
     * Reject unknown or missing fields. Returns the failure message, or null
     * when the argument set is valid.
     */
    private fun validate(args: JSONObject, allowed: Set<String>, required: Set<String>): String? {
        // Unknown keys are checked before required ones, so a call with both problems reports the
        // unknown field.
        for (key in args.keys()) if (key !in allowed) return "参数包含未知字段"
        // A JSON null counts as missing, so {"path": null} fails as "path required".
        for (key in required) if (!args.has(key) || args.isNull(key)) return "$key 必填"
        return null
    }

    /** Write [bytes] to [target] atomically: unique temp sibling, then rename. */
    private fun atomicWrite(target: File, bytes: ByteArray): Boolean {
        val parent = target.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) return false
        // The leading dot hides the temp file from list_dir and search, and the UUID keeps
        // concurrent writes to the same target from sharing a temp name.
        val tmp = File(parent, ".${target.name}.tmp-${UUID.randomUUID()}")
        return try {
            tmp.writeBytes(bytes)
            // If the rename fails, the temp file is removed so no partial sibling is left behind.
            if (tmp.renameTo(target)) true else {
                tmp.delete()
                false
            }
        } catch (_: Exception) {
            tmp.delete()
            false
        }
    }

    /** Count non-overlapping occurrences of [old] in [text]. */
    private fun countOccurrences(text: String, old: String): Int {
        var count = 0
        var idx = text.indexOf(old)
        while (idx >= 0) {
            count++
            idx = text.indexOf(old, idx + old.length)
        }
        return count
    }

    /** Strict UTF-8 decode (null on malformed input). */
    private fun decodeUtf8(bytes: ByteArray): String? = try {
        // REPORT makes the decoder throw instead of substituting replacement characters, so any
        // invalid byte turns the result into null.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

    /** Cap a text observation at READ_CHUNK_BYTES of UTF-8. */
    private fun capUtf8(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= READ_CHUNK_BYTES) return text
        val out = StringBuilder()
        var total = 0
        // Characters are added while the running UTF-8 size stays within the cap. For example,
        // 3-byte CJK characters stop at 21845 characters (65535 bytes), because one more would
        // reach 65538.
        for (ch in text) {
            val n = ch.toString().toByteArray(Charsets.UTF_8).size
            if (total + n > READ_CHUNK_BYTES) break
            out.append(ch)
            total += n
        }
        // The truncation note is appended after the cap, so the result can run slightly over
        // READ_CHUNK_BYTES.
        out.append("\n（已截断，用 offset 继续读）")
        return out.toString()
    }

    /**
     * The second ToolResult argument is the code for every failure except NOT_FOUND, which gets
     * null, matching the NOT_FOUND results the handlers build directly.
     */
    private fun fail(code: String): ToolResult = ToolResult("错误 $code：${errorText(code)}", if (code == "NOT_FOUND") null else code)

    private fun schema(msg: String): ToolResult = ToolResult("错误 SCHEMA_INVALID：$msg", "SCHEMA_INVALID")

    /**
     * A code without an entry falls back to the code itself as its text.
     */
    private fun errorText(code: String): String = when (code) {
        "PATH_ESCAPE" -> "路径越出了书目录"
        "PATH_HIDDEN" -> "不能访问以 . 开头的文件或目录"
        "EDIT_NO_MATCH" -> "要替换的原文没有出现"
        "PATH_EMPTY" -> "路径为空"
        "PATH_ABSOLUTE" -> "只能使用相对书根的路径"
        "LIMIT_EXCEEDED" -> "超出本次运行的上限"
        "PATH_BAD_CHAR" -> "路径包含不允许的字符"
        "EDIT_AMBIGUOUS" -> "要替换的原文出现了多次"
        "PATH_TOO_DEEP" -> "目录层级过深"
        "PATH_TOO_LONG" -> "路径或文件名过长"
        "PATH_TRAVERSAL" -> "路径不能包含 . 或 .."
        "NOT_FOUND" -> "文件或目录不存在"
        "PATH_BAD_SEGMENT" -> "路径分段不合法"
        "FILE_TYPE_NOT_ALLOWED" -> "不支持的文件类型"
        "PATH_ENCODED" -> "路径包含百分号编码"
        else -> code
    }

    // ---- json-schema builders (function-calling format) ----

    private fun fn(name: String, description: String, properties: JSONObject, required: List<String>): JSONObject {
        val parameters = JSONObject()
            .put("type", "object")
            .put("additionalProperties", false)
            .put("properties", properties)
        // The required key is left out when the list is empty, as for list_dir.
        if (required.isNotEmpty()) parameters.put("required", JSONArray(required))
        return JSONObject()
            .put("type", "function")
            .put("function", JSONObject()
                .put("name", name)
                .put("description", description)
                .put("parameters", parameters))
    }

    /** The property map of a tool's parameters. */
    private fun props(properties: JSONObject): JSONObject = properties

    private fun stringProp(description: String, minLength: Int? = null, maxLength: Int? = null): JSONObject =
        JSONObject().put("type", "string").put("description", description).apply {
            // Null constraints are left out of the schema entirely rather than written as JSON
            // null.
            minLength?.let { put("minLength", it) }
            maxLength?.let { put("maxLength", it) }
        }

    private fun intProp(description: String, minimum: Int? = null, maximum: Int? = null, defaultValue: Int? = null): JSONObject =
        JSONObject().put("type", "integer").put("description", description).apply {
            minimum?.let { put("minimum", it) }
            maximum?.let { put("maximum", it) }
            // The schema default only informs the model; readFile applies its own fallback when
            // the field is absent.
            defaultValue?.let { put("default", it) }
        }
}
