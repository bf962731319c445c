package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chapter inference.
 *
 * The current chapter is inferred from manuscript *file paths* (the highest
 * chapter file in the book's manuscript folder), NOT annotation states.
 *
 * Manual override: setManualChapter() pins the cached value until the next scan.
 */
object ChapterInference {

    private val NON_MANUSCRIPT = Regex("""(^|/)(\.[^/]*|章节结算|立项规划|写作任务|AI味检测|完稿|短篇)(/|$)""")
    private val CHAPTER_SKIP = Regex("""摘要|大纲|细纲|outline|summary""", RegexOption.IGNORE_CASE)

    fun skipPath(path: String): Boolean =
        NON_MANUSCRIPT.containsMatchIn(path) || CHAPTER_SKIP.containsMatchIn(path)

    /** Extract the chapter number from a filename/path. */
    fun chapterOfPath(path: String): Int? {
        if (path.isBlank()) return null
        val base = path.substringAfterLast('/')
        var m = Regex("""第\s*0*(\d+)\s*章""").find(base)
        if (m != null) return m.groupValues[1].toIntOrNull()
        m = Regex("""^0*(\d+)(?=[\s._、:：-]|$)""").find(base)
        return m?.groupValues?.get(1)?.toIntOrNull()
    }

    private val MANUSCRIPT_EXT = Regex("""\.(md|markdown|txt)$""", RegexOption.IGNORE_CASE)
    private const val MAX_DIRS = 80

    private val cache = LinkedHashMap<String, Int>()
    private val scanCache = LinkedHashMap<String, Map<Int, String>>()
    private val fileCache = LinkedHashMap<String, Map<Int, ChapterFile>>() // ch → ChapterFile
    @Volatile private var profilesKnown = false
    private val manuscriptDirs = LinkedHashMap<String, String>() // workspaceId → single manuscriptDir

    // Pick the deepest directory prefix shared by at least 80% of the paths;
    // empty means no clear consensus.
    fun pickManuscriptDir(dirs: List<String>): String {
        if (dirs.isEmpty()) return ""
        val counts = LinkedHashMap<String, Int>()
        for (f in dirs) {
            val seg = f.split(*charArrayOf('/'))
            for (i in 0..seg.size) {
                val d = if (i == 0) "" else seg.subList(0, i).joinToString("/")
                counts[d] = (counts[d] ?: 0) + 1
            }
        }
        val max = counts.values.maxOrNull() ?: 0
        var best = ""; var bestDepth = -1
        for ((d, cnt) in counts) {
            if (cnt < max * 0.8) continue
            val dep = if (d.isEmpty()) 0 else d.split(*charArrayOf('/')).size
            if (dep > bestDepth) { best = d; bestDepth = dep }
        }
        return best
    }

    /** Restrict a chapter→file map to the manuscript folder. */
    fun manuscriptOf(cands: List<ChapterFile>, override: String?): Map<Int, ChapterFile> {
        val ordered = cands.sortedBy { it.ch }
        val root = override ?: pickManuscriptDir(ordered.map { it.path.substringBeforeLast('/', "") })
        val out = LinkedHashMap<Int, ChapterFile>()
        for (c in ordered) {
            if (root.isNotEmpty() && !c.path.startsWith("$root/")) continue
            if (out.containsKey(c.ch)) continue // first path wins
            out[c.ch] = c
        }
        return out
    }

    fun rememberProfiles(profiles: Map<String, JSONObject>) {
        synchronized(this) {
            for ((wsId, profile) in profiles) {
                val settings = profile.optJSONObject("settings")
                val dir = if (settings?.has("manuscriptDir") == true && !settings.isNull("manuscriptDir")) settings.optString("manuscriptDir") else null
                val old = manuscriptDirs[wsId]
                if (dir == null) manuscriptDirs.remove(wsId) else manuscriptDirs[wsId] = dir
                if (old != dir) { fileCache.remove(wsId); scanCache.remove(wsId) }
            }
            profilesKnown = true
        }
    }

    fun getCached(workspaceId: String): Int = synchronized(this) { cache[workspaceId] } ?: 0

    /** The highest chapter file number, or 0 when none is found. */
    suspend fun inferCurrentChapter(workspaceId: String, forceRefresh: Boolean = false): Int =
        scanFiles(workspaceId, forceRefresh).keys.maxOrNull() ?: 0

    /**
     * Scan a book's file tree (at most MAX_DIRS directories) to find all manuscript
     * chapter files, restricted to the book's manuscript folder.
     */
    suspend fun scanFiles(
        workspaceId: String,
        forceRefresh: Boolean = false,
        readChildren: (String, String) -> JSONArray = { wsId, dir -> Api.children(wsId, dir) },
    ): Map<Int, ChapterFile> = withContext(Dispatchers.IO) {
        synchronized(this@ChapterInference) { fileCache[workspaceId] }?.takeIf { !forceRefresh }?.let { return@withContext it }
        if (!profilesKnown) {
            runCatching {
                val items = Api.bookProfiles()
                val map = LinkedHashMap<String, JSONObject>()
                for (i in 0 until items.length()) {
                    val it = items.optJSONObject(i) ?: continue
                    map[it.optString("workspaceId")] = it
                }
                rememberProfiles(map)
            }
        }
        val cands = ArrayList<ChapterFile>()
        val queue = ArrayDeque<String>()
        queue.add("")
        var visitedDirs = 0
        while (queue.isNotEmpty() && visitedDirs < MAX_DIRS) {
            val currentPath = queue.removeFirst()
            visitedDirs++
            val arr = readChildren(workspaceId, currentPath)
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                val path = n.optString("path")
                val name = n.optString("name")
                val isDir = n.optBoolean("isDir") || n.optString("type") == "dir"
                if (skipPath(path)) continue
                if (isDir) {
                    queue.add(path)
                } else if (MANUSCRIPT_EXT.containsMatchIn(name)) {
                    val ch = chapterOfPath(path) ?: continue
                    if (ch < 1) continue
                    cands.add(ChapterFile(ch, path, n.optString("id"), name, n.optLong("size", 0L), n.optString("updatedAt"), n.optInt("openAnnotationCount", 0)))
                }
            }
        }
        val sorted = manuscriptOf(cands, synchronized(this@ChapterInference) { manuscriptDirs[workspaceId] })
        synchronized(this@ChapterInference) {
            fileCache[workspaceId] = sorted
            scanCache[workspaceId] = sorted.mapValues { it.value.path }
            cache[workspaceId] = sorted.keys.maxOrNull() ?: 0
        }
        sorted
    }

    /**
     * Scan the workspace to find all manuscript chapter files.
     * Returns chapter number → file path.
     */
    suspend fun scan(workspaceId: String, forceRefresh: Boolean = false): Map<Int, String> {
        synchronized(this) { scanCache[workspaceId] }?.takeIf { !forceRefresh }?.let { return it }
        return scanFiles(workspaceId, forceRefresh).mapValues { it.value.path }
    }

    /** After a sync change, rescans a book already scanned; changed chapter files mark it in WritingChanges, so its lists reload. */
    suspend fun rescanChanged(workspaceId: String) {
        val before = synchronized(this) { fileCache[workspaceId] } ?: return
        if (scanFiles(workspaceId, true) != before) WritingChanges.mark(workspaceId, System.currentTimeMillis())
    }

    /** Manual chapter switch — overrides the cached inferred value. */
    fun setManualChapter(workspaceId: String, ch: Int) {
        synchronized(this) { cache[workspaceId] = ch }
    }
}
