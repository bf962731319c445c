package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

// Helpers that read planning nodes from a workspace, list planning documents, load one planning
// file with its version hash, and build and split the planning review text.
private val PLANNING_REVIEW_MARKER = "<!-- 规划核对说明 -->"

/**
 * The step index is zero-based, so index 0 gives 第1步.
 */
private fun planningReviewPath(planId: String, step: PlanStep): String =
    "写作任务/规划建议/$planId-第${step.index + 1}步-${step.title}.md"

/**
 * Entries that are not objects are dropped.
 */
private fun planningNodes(arr: JSONArray): List<JSONObject> =
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

// Walks directories recursively and keeps only .md and .txt files.
private fun listPlanningFiles(wsId: String, dir: String): List<PlanningFile> =
    planningNodes(Api.children(wsId, dir)).flatMap { n ->
        val path = n.optString("path").ifBlank { "$dir/${n.optString("name")}" }
        if (n.optString("type") == "dir") listPlanningFiles(wsId, path)
        else if (Regex("\\.(md|txt)\$", RegexOption.IGNORE_CASE).containsMatchIn(path)) {
            listOf(PlanningFile(n.optString("id"), path))
        } else emptyList()
    }

private fun readPlanningFile(wsId: String, path: String): LoadedPlanningFile? {
    val name = path.substringAfterLast('/')
    // The listing is filtered by name, but the result is still matched exactly and directories are
    // skipped.
    val node = planningNodes(
        Api.children(wsId, path.substringBeforeLast('/'), name),
    ).firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
        ?: return null
    val full = Api.fullText(node.optString("id"))
    // A missing or blank version hash throws instead of returning null; null means only that no
    // matching file exists.
    return LoadedPlanningFile(full.text, full.sha256?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("无法读取文件版本，请稍后重试"))
}

// Splits the text at the last marker into the review body and the notes after it.
private fun parsePlanningReview(text: String): Pair<String, String> {
    val marker = PLANNING_REVIEW_MARKER
    val at = text.lastIndexOf(marker)
    // Without a marker, the whole trimmed text is the body and the notes are empty.
    return if (at < 0) text.trim() to "" else text.substring(0, at).trim() to text.substring(at + marker.length).trim()
}
