/*
 * Checks a relative path given to an agent tool and places it under a root directory. normalize
 * returns either the NFC path or an error code. resolve canonicalizes a path against a root and
 * rejects results outside it.
 */
package com.melvania.mobile

import java.io.File
import java.text.Normalizer

object AgentToolPath {

    private val dirTools = setOf("list_dir", "search", "create_dir")
    private val fileTools = setOf("read_file", "write_file", "edit_file", "delete_file")
    private val rootAllowed = setOf("list_dir", "search")

    private val mobileExtensions = setOf(".md", ".txt", ".json")
    private val cloudExtensions = setOf(".md", ".txt", ".json", ".csv")

    private val percentEncoded = Regex("%[0-9A-Fa-f]{2}")
    private val driveAbsolute = Regex("^[A-Za-z]:")

    private val badNameChars = charArrayOf('<', '>', ':', '"', '|', '?', '*')

    /**
     * The first failing check decides the code. Empty input means the root, and only list_dir and
     * search accept it. For example, "notes/a.md" passes on any host, but "notes/a.csv" passes
     * only when host is "cloud".
     */
    fun normalize(raw: String?, tool: String, host: String): Pair<String?, String?> {
        val isDir = tool in dirTools
        val isFile = tool in fileTools
        if (!isDir && !isFile) return Pair(null, "UNKNOWN_TOOL")

        val s0 = raw ?: ""
        if (s0.isEmpty()) {
            return if (isDir && tool in rootAllowed) Pair("", null) else Pair(null, "PATH_EMPTY")
        }
        if (s0.length > 512) return Pair(null, "PATH_TOO_LONG")
        if (s0.any { it.code < 0x20 }) return Pair(null, "PATH_BAD_CHAR")
        if (percentEncoded.containsMatchIn(s0)) return Pair(null, "PATH_ENCODED")

        val p = Normalizer.normalize(s0, Normalizer.Form.NFC)
        // Absolute, backslash and dot-segment checks test both the NFC and NFKC forms. This
        // catches characters that fold into '/', '\\', '~' or '.' only under NFKC.
        val k = Normalizer.normalize(p, Normalizer.Form.NFKC)
        if (p[0] == '/' || p[0] == '~' || k[0] == '/' || k[0] == '~' ||
            driveAbsolute.containsMatchIn(p) || driveAbsolute.containsMatchIn(k)) {
            return Pair(null, "PATH_ABSOLUTE")
        }
        if (p.contains('\\') || k.contains('\\')) return Pair(null, "PATH_BAD_CHAR")
        if (k.split('/').any { it == "." || it == ".." }) return Pair(null, "PATH_TRAVERSAL")

        val segs = p.split('/')
        // Rejects doubled, leading-empty or trailing slashes such as "a//b" or "a/".
        if (segs.any { it.isEmpty() }) return Pair(null, "PATH_BAD_SEGMENT")
        if (segs.size > 12) return Pair(null, "PATH_TOO_DEEP")

        for (seg in segs) {
            if (seg.startsWith('.')) return Pair(null, "PATH_HIDDEN")
            if (seg.any { it in badNameChars }) return Pair(null, "PATH_BAD_CHAR")
            if (seg.length > 128) return Pair(null, "PATH_TOO_LONG")
            if (seg.endsWith(' ') || seg.endsWith('.')) return Pair(null, "PATH_BAD_SEGMENT")
        }

        if (!isDir) {
            val last = segs.last()
            val dot = last.lastIndexOf('.')
            // The extension keeps its dot and is lowercased, so "A.MD" gives ".md". A name with no
            // dot fails.
            val ext = if (dot >= 0) last.substring(dot).lowercase() else ""
            val allowed = if (host == "cloud") cloudExtensions else mobileExtensions
            if (ext.isEmpty() || ext !in allowed) return Pair(null, "FILE_TYPE_NOT_ALLOWED")
        }
        return Pair(p, null)
    }

    fun resolve(root: File, normalized: String): File? {
        val rootCanon = root.canonicalFile
        val target = File(rootCanon, normalized).canonicalFile
        val rp = rootCanon.path
        // Adding the separator stops a sibling such as "root2" from matching "root". The root
        // itself is allowed.
        if (target.path != rp && !target.path.startsWith(rp + File.separator)) return null
        return target
    }
}
