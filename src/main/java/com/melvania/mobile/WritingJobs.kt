/*
 * Reads and writes hidden HTML-comment markers inside message text: a job marker holding a JSON
 * job spec, a run marker holding progress state, and a sync snapshot. Each reader finds the last
 * match of its regex, parses the captured JSON, and returns null if there is no match, the JSON
 * fails to parse, or the kind is not the one it expects. strip removes all three marker types for
 * display. The command builders produce the prefixed text commands for the one-click and
 * short-story flows.
 */
package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

object WritingJobs {
    /**
     * The lazy group ends at the first `}-->`, and `[\s\S]` lets it span newlines; marker escapes
     * `>` so the emitted JSON can never contain `-->` and end the capture early.
     */
    private val JOB_MARKER = Regex("""<!--melvania-job (\{[\s\S]*?\})-->""")
    private val RUN_MARKER = Regex("""<!--melvania-run (\{[\s\S]*?\})-->""")
    // 同步状态快照标记。
    private val SYNC_MARKER = Regex("""<!--melvania-sync (\{[\s\S]*?\})-->""")
    /**
     * runMarker keeps only action strings in this set, so unknown action names in a marker never
     * reach the UI or command().
     */
    private val ACTIONS = setOf("confirm", "redo", "resume", "rerun", "skip", "discard")
    /**
     * command() sends any action it does not list to the discard text, so an unknown string
     * produces the discard command.
     */
    const val CMD_PREFIX = "【一键成书】"
    /**
     * shortCommand() also sends any action it does not list to the discard text.
     */
    const val SHORT_CMD_PREFIX = "【短篇】"

    /** 生成任务标记（隐藏的 HTML 注释）。 */
    fun marker(job: WritingJobSpec): String =
        "<!--melvania-job ${safeJson(job.toJson())}-->"

    /** 转义 < 和 >，防止 JSON 内容截断 HTML 注释。 */
    private fun safeJson(o: JSONObject): String =
        o.toString().replace("<", "\\u003c").replace(">", "\\u003e")

    /** 从消息正文里读出最后一个任务标记的 kind（没有返回 null）。 */
    fun jobKind(body: String): String? {
        // When a body holds several job markers, the latest one wins; every reader below applies
        // the same rule.
        val m = JOB_MARKER.findAll(body).lastOrNull() ?: return null
        // Malformed JSON throws and runCatching turns that into null; a missing kind becomes ""
        // from optString, which takeIf also maps to null.
        return runCatching { JSONObject(m.groupValues[1]).optString("kind") }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    /** 一键 attach 的引擎档位（oneclick-attach 带 mode）；其它不带返回 null。 */
    fun engineMode(body: String): String? {
        val m = JOB_MARKER.findAll(body).lastOrNull() ?: return null
        val o = runCatching { JSONObject(m.groupValues[1]) }.getOrNull() ?: return null
        // optString returns "" for a missing mode, so a oneclick-attach marker without a mode
        // yields "" rather than null.
        return if (o.optString("kind") == "oneclick-attach") o.optString("mode") else null
    }

    /** 选题雷达任务的结果路径。 */
    fun radarPath(body: String): String? {
        val m = JOB_MARKER.findAll(body).lastOrNull() ?: return null
        val o = runCatching { JSONObject(m.groupValues[1]) }.getOrNull() ?: return null
        // Both radar kinds share the resultPath field, and a blank path is reported as null.
        return if (o.optString("kind") in setOf("radar", "radar-manual"))
            o.optString("resultPath").takeIf { it.isNotBlank() } else null
    }

    /** 短篇任务的 workspaceId。 */
    fun shortWorkspaceId(body: String): String? {
        val m = JOB_MARKER.findAll(body).lastOrNull() ?: return null
        val o = runCatching { JSONObject(m.groupValues[1]) }.getOrNull() ?: return null
        // Only these five short kinds carry a workspace id; any other kind returns null, even if
        // it has the field.
        return if (o.optString("kind") in setOf(
                "short",
                "short-no-knowledge",
                "short-attach",
                "short-cloud",
                "short-cloud-attach",
            )
        ) o.optString("shortWorkspaceId").takeIf { it.isNotBlank() } else null
    }

    /** 书籍封面任务参数。 */
    fun bookCoverParameters(body: String): WritingJobSpec.BookCover? {
        val m = JOB_MARKER.findAll(body).lastOrNull() ?: return null
        val o = runCatching { JSONObject(m.groupValues[1]) }.getOrNull() ?: return null
        // Once the kind matches, any missing field becomes an empty string, never null.
        if (o.optString("kind") != "book-cover") return null
        return WritingJobSpec.BookCover(
            title = o.optString("title"),
            author = o.optString("author"),
            synopsis = o.optString("synopsis"),
            size = o.optString("size"),
            model = o.optString("model"),
        )
    }

    /** 剥掉任务/运行/同步三类标记，并压缩多余空行。 */
    fun strip(text: String): String = text
        .replace(JOB_MARKER, "")
        .replace(RUN_MARKER, "")
        .replace(SYNC_MARKER, "")
        .replace(Regex("""\n{3,}"""), "\n\n")
        .trim()

    /** 从消息文本里取最后一个同步快照。 */
    fun syncSnapshot(text: String?): JSONObject? {
        if (text == null) return null
        // Group 1 is only the `{...}` object, without the marker wrapper.
        val raw = SYNC_MARKER.findAll(text).lastOrNull()?.groupValues?.get(1) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** 读最后一条结构化运行标记。 */
    fun runMarker(text: String?): RunMarker? {
        if (text.isNullOrEmpty()) return null
        val raw = RUN_MARKER.findAll(text).lastOrNull()?.groupValues?.get(1) ?: return null
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val state = o.optString("state")
        // An unrecognised state rejects the whole marker, so callers see no run marker at all
        // rather than a partial one.
        if (state !in setOf("running", "paused", "review", "done", "failed")) return null
        val arr: JSONArray? = o.optJSONArray("actions")
        // done and total default to 0. When actions is absent, the range is empty, so `arr!!` is
        // never evaluated on null. knowledgeOff is null only when the key is missing, which keeps
        // "absent" apart from false. shortSections skips entries that are not objects, and blank
        // strings for folder and models become null.
        return RunMarker(
            state = state,
            done = o.optInt("done", 0),
            total = o.optInt("total", 0),
            actions = (0 until (arr?.length() ?: 0))
                .mapNotNull { arr!!.optString(it) }
                .filter { it in ACTIONS },
            knowledgeOff = if (o.has("knowledgeOff")) o.optBoolean("knowledgeOff") else null,
            knowledgeIds = o.optJSONArray("knowledgeIds")
                ?.let { a -> (0 until a.length()).map { a.optString(it) } },
            shortFolder = o.optString("shortFolder").takeIf { it.isNotBlank() },
            shortTitles = o.optJSONArray("shortTitles")
                ?.let { a -> (0 until a.length()).map { a.optString(it) } },
            shortSections = o.optJSONArray("shortSections")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { row ->
                        ShortSection(row.optInt("number"), row.optString("title"))
                    }
                }
            },
            shortWriteModel = o.optString("shortWriteModel").takeIf { it.isNotBlank() },
            shortCloudModel = o.optString("shortCloudModel").takeIf { it.isNotBlank() },
        )
    }

    /** 一键成书动作对应的命令文本。 */
    fun command(action: String, note: String = ""): String = when (action) {
        "confirm" -> "${CMD_PREFIX}确认"
        "redo" -> "${CMD_PREFIX}重做：${note.trim()}"
        "resume" -> "${CMD_PREFIX}继续"
        "rerun" -> "${CMD_PREFIX}重新执行这一步"
        "skip" -> "${CMD_PREFIX}跳过"
        else -> "${CMD_PREFIX}放弃"
    }

    /** 短篇动作对应的命令文本（确认/重做/继续/重新执行/放弃）。 */
    fun shortCommand(action: String, note: String = ""): String = when (action) {
        "confirm" -> "${SHORT_CMD_PREFIX}确认"
        "redo" -> "${SHORT_CMD_PREFIX}重做：${note.trim()}"
        "resume" -> "${SHORT_CMD_PREFIX}继续"
        "rerun" -> "${SHORT_CMD_PREFIX}重新执行这一步"
        else -> "${SHORT_CMD_PREFIX}放弃"
    }

    /** 挑第 n 个选项，可附带 knowledge。 */
    fun shortPick(n: Int, knowledge: String? = null): String {
        // For example, shortPick(2, "abc") gives "【短篇】挑2 知:abc", while a null or blank knowledge
        // gives just "【短篇】挑2".
        val k = knowledge?.takeIf { it.isNotBlank() }?.let { " 知:$it" } ?: ""
        return "${SHORT_CMD_PREFIX}挑$n$k"
    }

    /**
     * Several kinds share one label, such as the two radar kinds or the short variants. A null or
     * unlisted kind falls back to the generic "写作任务".
     */
    fun label(kind: String?): String = when (kind) {
        "oneclick" -> "一键成书"
        "oneclick-attach" -> "连接写作进度"
        "radar" -> "选题雷达"
        "radar-manual" -> "选题雷达"
        "backfill" -> "存量书接入"
        "batch" -> "按批连写"
        "sync-management" -> "目录与托管"
        "persona-study" -> "角色研究"
        "chapter-workbench" -> "逐章写作"
        "chapter-action" -> "逐章写作助手"
        "plan-review" -> "完善本书规划"
        "growth" -> "成长阶梯"
        "short" -> "短篇创作"
        "short-no-knowledge" -> "短篇创作"
        "short-attach" -> "连接短篇进度"
        "short-cloud" -> "短篇创作"
        "short-cloud-attach" -> "连接短篇进度"
        "book-cover" -> "制作书籍封面"
        "short-radar" -> "短篇选题雷达"
        "book-resources" -> "作品资料"
        "blueprint-workbench" -> "蓝图规划"
        "structure-study" -> "结构与情绪研究"
        "segment-plan" -> "分段规划"
        "scene-plan" -> "本章场景规划"
        "plan-step" -> "立项规划"
        "plan-step-input" -> "立项规划"
        "settle" -> "章节结算"
        "settle-review" -> "确认章节结算"
        "rebuild-workbench" -> "导入重建"
        "rebuild-analysis" -> "分析重建章节"
        "anchor" -> "锚点卡"
        "ai-audit" -> "AI 味检测"
        "style-study" -> "文风蒸馏"
        "preference-study" -> "提炼写作偏好"
        "reference-shelf" -> "参考书架"
        "hook-plan-generate" -> "生成开写计划"
        "hook-plan-review" -> "确认开写计划"
        "hook-plan-check" -> "检查开写计划"
        else -> "写作任务"
    }

}
