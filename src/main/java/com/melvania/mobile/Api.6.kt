package com.melvania.mobile

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

object Api {
  private lateinit var appCtx: Context

  data class FullText(val text: String, val revisionId: String?, val revNo: Int, val lineCount: Int, val sha256: String? = null)

  /** A quoted passage with its surrounding text and an optional base revision. */
  data class AnchorSnippet(val quote: String, val prefixText: String, val suffixText: String, val baseRevisionId: String?)

  /**
   * As a data class with a ByteArray property, equals and hashCode compare bytes by reference.
   */
  data class FileChunk(val bytes: ByteArray, val total: Long, val version: String)

  /** Advances a novel plan to the given step; a blank title is left out of the request. */
  fun advanceNovelPlan(id: String, step: String, product: String, expectedStep: Int?, title: String = ""): JSONObject {
    val body = JSONObject().put("step", step).put("product", product)
    /**
     * A null expectedStep leaves the key out of the request.
     */
    if (expectedStep != null) body.put("expectedStep", expectedStep)
    if (title.isNotBlank()) body.put("title", title)
    /**
     * Every novel-plan edit in this object uses this same PATCH path; only the body keys differ
     * between them.
     */
    return call("PATCH", "/api/v1/knowledge/novel-plans/$id", body)
  }

  /**
   * Only rewindTo is sent; unlike the other plan edits, there is no expectedStep.
   */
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
    val body = JSONObject()
      .put("expectedStep", expectedStep)
      .put("skillIds", JSONArray(skills))
      .put("decisions", decisions.trim())
    // Null leaves referenceBaseIds out of the request, while an empty list sends [].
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
    val q = buildString {
      append("/api/v1/hooks?workspaceId=").append(workspaceId)
      // A null or blank status adds no status filter.
      if (!status.isNullOrBlank()) append("&status=").append(status)
    }
    // A response without an "items" array yields an empty array rather than null.
    return call("GET", q).optJSONArray("items") ?: JSONArray()
  }

  fun createStoryHook(
    workspaceId: String, title: String, detail: String? = null,
    plantedPath: String? = null, plantedChapter: Int? = null, dueChapter: Int? = null, notes: String? = null,
    kind: String? = null, readerQuestion: String? = null, priority: Int? = null, status: String? = null
  ): JSONObject {
    val b = JSONObject().put("workspaceId", workspaceId).put("title", title)
    if (!detail.isNullOrBlank()) b.put("detail", detail)
    if (!plantedPath.isNullOrBlank()) b.put("plantedPath", plantedPath)
    if (plantedChapter != null) b.put("plantedChapter", plantedChapter)
    if (dueChapter != null) b.put("dueChapter", dueChapter)
    if (!notes.isNullOrBlank()) b.put("notes", notes)
    if (!kind.isNullOrBlank()) b.put("kind", kind)
    if (!readerQuestion.isNullOrBlank()) b.put("readerQuestion", readerQuestion)
    if (priority != null) b.put("priority", priority)
    // Status is checked only for null, so a blank status is still sent, unlike the other optional
    // strings here.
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
    val b = JSONObject()
    if (!title.isNullOrBlank()) b.put("title", title)
    // Unlike title and kind, an empty detail, notes or readerQuestion is still sent as an empty
    // string; only null leaves these keys out.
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
  /**
   * Reopen always sends an empty JSON object as its body.
   */
  fun reopenStoryHook(id: String): JSONObject =
    call("POST", "/api/v1/hooks/$id/reopen", JSONObject())

  fun deleteStoryHook(id: String): JSONObject = call("DELETE", "/api/v1/hooks/$id")
}
