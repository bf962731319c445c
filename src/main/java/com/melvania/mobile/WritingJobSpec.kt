/*
 * Describes the inputs of asynchronous writing jobs as a sealed set of variants, each able to turn
 * itself into a JSON payload. Every variant fixes a kind string, and its toJson starts from
 * base(), which stamps the version and kind before the variant adds its own fields. Optional model
 * names are left out when null or blank, through putModel or inline checks in Short. withModel and
 * acceptsModel work as a pair: acceptsModel reports true for exactly the variants where withModel
 * returns a changed copy rather than the same instance.
 */
package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * 异步写作 Job 的输入参数，密封在类型内。各分支自己序列化全部业务状态。
 */
sealed class WritingJobSpec {
    /**
     * Written into every payload by base(). Each variant fixes it as a constant, except Short,
     * which derives it from its constructor values.
     */
    abstract val kind: String

    /**
     * Builds a new JSONObject on each call, because base() creates a fresh one, so callers can
     * change the result without touching the spec.
     */
    abstract fun toJson(): JSONObject

    /**
     * Every toJson chain starts here, so each payload carries "v" = 1 and its kind before any
     * variant fields.
     */
    protected fun base(): JSONObject = JSONObject().put("v", 1).put("kind", kind)

    // 模型名为空或空白时不写出 "model"
    protected fun JSONObject.putModel(m: String?): JSONObject = apply {
        // For example, null, "" or "  " leave the object unchanged, while "m1" adds "model": "m1".
        // Returning the receiver keeps the put chain going.
        if (!m.isNullOrBlank()) put("model", m)
    }

    /** AI 审计的章范围 [from, to]。 */
    data class AiAudit(val from: Int, val to: Int) : WritingJobSpec() {
        override val kind = "ai-audit"
        /**
         * from and to are written as given. Nothing here checks that from is not greater than to.
         */
        override fun toJson(): JSONObject = base().put("from", from).put("to", to)
    }

    /**
     * Data objects such as this one serialize to nothing but "v" and "kind".
     */
    data object Anchor : WritingJobSpec() {
        override val kind = "anchor"
        override fun toJson(): JSONObject = base()
    }

    data class Growth(val action: String) : WritingJobSpec() {
        override val kind = "growth"
        override fun toJson(): JSONObject = base().put("action", action)
    }

    data class Settle(val chapter: Int) : WritingJobSpec() {
        override val kind = "settle"
        override fun toJson(): JSONObject = base().put("chapter", chapter)
    }

    data class SettleReview(val chapter: Int) : WritingJobSpec() {
        override val kind = "settle-review"
        override fun toJson(): JSONObject = base().put("chapter", chapter)
    }

    /**
     * model is optional and dropped when blank through putModel. tail is written as an integer
     * exactly as passed.
     */
    data class Backfill(val synopsis: String, val presetId: String, val extra: String, val tail: Int, val model: String? = null) : WritingJobSpec() {
        override val kind = "backfill"
        override fun toJson(): JSONObject = base().put("synopsis", synopsis).put("presetId", presetId).put("extra", extra).put("tail", tail).putModel(model)
    }

    /**
     * withModel can swap this variant's model. A null or blank model leaves "model" out of the
     * payload.
     */
    data class Batch(val count: Int, val model: String? = null) : WritingJobSpec() {
        override val kind = "batch"
        override fun toJson(): JSONObject = base().put("count", count).putModel(model)
    }

    /**
     * Unlike the putModel variants, model here is non-null and always written, even when blank.
     * This variant is not handled by withModel or acceptsModel. Both lists become JSON arrays in
     * list order.
     */
    data class ChapterAction(val chapter: Int, val action: String, val model: String, val draftHash: String, val auditHash: String,
                             val localIds: List<String>,
                             val agentIndexes: List<Int>,
                             val overwrite: Boolean) : WritingJobSpec() {
        override val kind = "chapter-action"
        override fun toJson(): JSONObject = base().put("chapter", chapter).put("action", action).put("model", model)
            .put("draftHash", draftHash).put("auditHash", auditHash)
            .put("localIds", JSONArray(localIds))
            .put("agentIndexes", JSONArray(agentIndexes)).put("overwrite", overwrite)
    }

    data class RebuildWorkbench(val from: Int, val to: Int, val budget: Int) : WritingJobSpec() {
        override val kind = "rebuild-workbench"
        override fun toJson(): JSONObject = base().put("from", from).put("to", to).put("budget", budget)
    }

    /**
     * model is always written here, even when blank, and withModel leaves this variant unchanged.
     */
    data class BookCover(val title: String, val author: String, val synopsis: String, val size: String, val model: String) : WritingJobSpec() {
        override val kind = "book-cover"
        override fun toJson(): JSONObject = base().put("title", title).put("author", author).put("synopsis", synopsis).put("size", size).put("model", model)
    }

    data object BookResources : WritingJobSpec() {
        override val kind = "book-resources"
        override fun toJson(): JSONObject = base()
    }

    data class ChapterWorkbench(val chapter: Int) : WritingJobSpec() {
        override val kind = "chapter-workbench"
        override fun toJson(): JSONObject = base().put("chapter", chapter)
    }

    /**
     * evidenceHash is a Long and aliases becomes a JSON array in list order.
     */
    data class PersonaStudy(val bookId: String, val name: String, val aliases: List<String>, val budget: Int, val evidenceHash: Long) : WritingJobSpec() {
        override val kind = "persona-study"
        override fun toJson(): JSONObject = base().put("bookId", bookId).put("name", name)
            .put("aliases", JSONArray(aliases)).put("budget", budget)
            .put("evidenceHash", evidenceHash)
    }

    /**
     * The kind string is "radar-manual", and input is nested under "input" as a JSON object.
     */
    data class Radar(val input: JSONObject, val resultPath: String) : WritingJobSpec() {
        override val kind = "radar-manual"
        override fun toJson(): JSONObject = base().put("input", input).put("resultPath", resultPath)
    }

    data class ShortRadar(val input: JSONObject) : WritingJobSpec() {
        override val kind = "short-radar"
        override fun toJson(): JSONObject = base().put("input", input)
    }

    data object BlueprintWorkbench : WritingJobSpec() {
        override val kind = "blueprint-workbench"
        override fun toJson(): JSONObject = base()
    }

    data object HookPlanCheck : WritingJobSpec() {
        override val kind = "hook-plan-check"
        override fun toJson(): JSONObject = base()
    }

    /**
     * generationId is the only field beyond the version and kind.
     */
    data class HookPlanReview(val generationId: String) : WritingJobSpec() {
        override val kind = "hook-plan-review"
        override fun toJson(): JSONObject = base().put("generationId", generationId)
    }

    data object HookPlanGenerate : WritingJobSpec() {
        override val kind = "hook-plan-generate"
        override fun toJson(): JSONObject = base()
    }

    data object PreferenceStudy : WritingJobSpec() {
        override val kind = "preference-study"
        override fun toJson(): JSONObject = base()
    }

    /**
     * reviewGate and restartPlan are always written. hookPlan is written only when true, so a
     * false value and a missing key are the same in the payload.
     */
    data class OneClick(val synopsis: String, val presetId: String, val extra: String, val reviewGate: Boolean, val restartPlan: Boolean, val hookPlan: Boolean = false, val model: String? = null) : WritingJobSpec() {
        override val kind = "oneclick"
        override fun toJson(): JSONObject = base().put("synopsis", synopsis).put("presetId", presetId)
            .put("extra", extra).put("reviewGate", reviewGate).put("restartPlan", restartPlan)
            .apply { if (hookPlan) put("hookPlan", true) }
            .putModel(model)
    }

    /**
     * startedAt is a Long, written unchanged next to mode.
     */
    data class OneClickAttach(val mode: String, val startedAt: Long) : WritingJobSpec() {
        override val kind = "oneclick-attach"
        override fun toJson(): JSONObject = base().put("mode", mode).put("startedAt", startedAt)
    }

    // 风格学习的后台包装：只保存 bookId 与样本 hash。
    data class StyleStudy(
        val bookId: String,
        val protocol: String,
        val count: Int,
        val sampleHash: Long,
        // shelfId 与 promptHash 同时非 null 时才写出 promptRef。
        val shelfId: String? = null,
        val promptHash: Long? = null
    ) : WritingJobSpec() {
        override val kind = "style-study"
        /**
         * bookId, protocol, count and sampleHash are always present. promptRef is the only
         * optional part.
         */
        override fun toJson(): JSONObject = base().put("bookId", bookId).put("protocol", protocol)
            .put("count", count).put("sampleHash", sampleHash).apply {
                if (shelfId != null && promptHash != null) {
                    // The nested object uses the key "hash" for promptHash, not "promptHash".
                    put("promptRef", JSONObject().put("shelfId", shelfId).put("hash", promptHash))
                }
            }
    }

    /**
     * Carries a chapter range plus free-text form, genre and question, all written
     * unconditionally.
     */
    data class StructureStudy(
        val bookId: String,
        val from: Int,
        val to: Int,
        val form: String,
        val genre: String,
        val question: String
    ) : WritingJobSpec() {
        override val kind = "structure-study"
        override fun toJson(): JSONObject = base().put("bookId", bookId).put("from", from).put("to", to).put("form", form)
            .put("genre", genre).put("question", question)
    }

    data object ReferenceShelf : WritingJobSpec() {
        override val kind = "reference-shelf"
        override fun toJson(): JSONObject = base()
    }

    /**
     * auditModel, writeModel and cloudModel are optional keys. attachOnly and knowledgeOff are not
     * written directly and mainly select the kind.
     */
    data class Short(val shortWorkspaceId: String, val title: String, val idea: String, val targetWords: Int, val channelId: String, val genreId: String, val tagIds: List<String>, val channelName: String, val genreName: String, val genreHint: String, val tagNames: List<String>, val taxonomyVersion: String, val auditModel: String? = null, val attachOnly: Boolean = false,
        val knowledgeOff: Boolean = false,
        // 非空 cloudModel 即走 short-cloud 系 kind
        val cloudModel: String? = null,
        // 短篇专属写作模型；为空时不写出。
        val writeModel: String? = null
    ) : WritingJobSpec() {
        /**
         * Computed once at construction, and copy() recomputes it. A non-blank cloudModel picks
         * the cloud kinds: attachOnly=true gives "short-cloud-attach", otherwise "short-cloud".
         * Without one, attachOnly wins over knowledgeOff: attachOnly=true with knowledgeOff=true
         * still gives "short-attach", while attachOnly=false with knowledgeOff=true gives
         * "short-no-knowledge".
         */
        override val kind = cloudModel?.takeIf(String::isNotBlank)?.let {
            if (attachOnly) "short-cloud-attach"
            else "short-cloud"
        } ?: if (attachOnly) "short-attach"
        else if (knowledgeOff) "short-no-knowledge"
        else "short"

        override fun toJson(): JSONObject = base().put("shortWorkspaceId", shortWorkspaceId)
            .put("title", title).put("idea", idea).put("targetWords", targetWords).put("channelId", channelId)
            .put("genreId", genreId).put("tagIds", JSONArray(tagIds))
            .put("channelName", channelName).put("genreName", genreName).put("genreHint", genreHint)
            .put("tagNames", JSONArray(tagNames)).put("taxonomyVersion", taxonomyVersion).apply {
                // Each optional model key is skipped when it is null or blank, the same rule
                // putModel follows.
                if (!auditModel.isNullOrBlank()) put("auditModel", auditModel)
                if (!writeModel.isNullOrBlank()) put("writeModel", writeModel)
                if (!cloudModel.isNullOrBlank()) put("cloudModel", cloudModel)
                // knowledgeOff needs its own key only for "short-cloud". Without a cloud model it
                // is already encoded as "short-no-knowledge", and for the attach kinds it is not
                // carried into the payload.
                if (kind == "short-cloud" && knowledgeOff) put("knowledgeOff", true)
            }
    }

    /**
     * Holds only the chapter number, under the same key that Settle and ChapterWorkbench use.
     */
    data class SegmentPlan(val chapter: Int) : WritingJobSpec() {
        override val kind = "segment-plan"
        override fun toJson(): JSONObject = base().put("chapter", chapter)
    }

    /**
     * intent is free text written alongside the chapter.
     */
    data class ScenePlan(val chapter: Int, val intent: String) : WritingJobSpec() {
        override val kind = "scene-plan"
        override fun toJson(): JSONObject = base().put("chapter", chapter).put("intent", intent)
    }

    /**
     * Shares the planId and stepKey keys with PlanStep and PlanStepInput, and adds title, hint and
     * source.
     */
    data class PlanReview(val planId: String, val stepKey: String, val title: String, val hint: String, val source: String) : WritingJobSpec() {
        override val kind = "plan-review"
        override fun toJson(): JSONObject = base().put("planId", planId).put("stepKey", stepKey).put("title", title)
            .put("hint", hint).put("source", source)
    }

    /**
     * The minimal plan payload, holding only planId and stepKey.
     */
    data class PlanStep(val planId: String, val stepKey: String) : WritingJobSpec() {
        override val kind = "plan-step"
        override fun toJson(): JSONObject = base().put("planId", planId).put("stepKey", stepKey)
    }

    /**
     * PlanReview without source.
     */
    data class PlanStepInput(val planId: String, val stepKey: String, val title: String, val hint: String) : WritingJobSpec() {
        override val kind = "plan-step-input"
        override fun toJson(): JSONObject = base().put("planId", planId).put("stepKey", stepKey).put("title", title)
            .put("hint", hint)
    }

    /**
     * Both identifiers are written as strings with no checks.
     */
    data class RebuildAnalysis(val workbenchId: String, val batchToken: String) : WritingJobSpec() {
        override val kind = "rebuild-analysis"
        override fun toJson(): JSONObject = base().put("workbenchId", workbenchId).put("batchToken", batchToken)
    }

    /**
     * Like the other data objects, it yields only "v" and "kind".
     */
    data object SyncManagement : WritingJobSpec() {
        override val kind = "sync-management"
        override fun toJson(): JSONObject = base()
    }

    /** 对接受模型的分支换上模型 m，其余原样返回。 */
    fun withModel(m: String?): WritingJobSpec = when (this) {
        is OneClick -> copy(model = m)
        is Backfill -> copy(model = m)
        is Batch -> copy(model = m)
        is Short -> if (attachOnly || !cloudModel.isNullOrBlank()) this else copy(writeModel = m)
        else -> this
    }

    /**
     * For example, Short with attachOnly=false and cloudModel=null gives true, and withModel("m")
     * then sets writeModel. Setting attachOnly=true, or cloudModel to "c", gives false, and
     * withModel returns the same instance unchanged.
     */
    val acceptsModel: Boolean
        get() = when (this) {
            is OneClick, is Backfill, is Batch -> true
            // 短篇只在非 attach 且无 cloudModel 时接受模型。
            is Short -> !attachOnly && cloudModel.isNullOrBlank()
            else -> false
        }
}
