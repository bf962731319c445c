package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Workspace-relative path of the book's anchor card.
const val ANCHOR_CARD_PATH = "立项规划/锚点卡.md"

// Sent in place of the anchor-card task when the desktop client is too old to run it:
// asks the agent to do nothing and reply that the desktop client needs updating.
private const val ANCHOR_FALLBACK = "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：「请把电脑端青羽 更新到最新版本后，再从手机生成锚点卡」。"

// parsePlanView maps a plan JSON object to a PlanView.
fun parsePlanView(j: JSONObject): PlanView {
    val stepsArr = j.optJSONArray("steps")
    // Entries that are not objects are dropped, and a step without "index" takes its array
    // position. After a drop, index can differ from its place in the list.
    val steps = if (stepsArr == null) emptyList() else (0 until stepsArr.length()).mapNotNull { i ->
        val s = stepsArr.optJSONObject(i) ?: return@mapNotNull null
        PlanStep(
            key = s.optString("key"),
            index = s.optInt("index", i),
            title = s.optString("title"),
            current = s.optBoolean("current"),
            completed = s.optBoolean("completed"),
            category = s.optString("category"),
            dependsOn = s.optJSONArray("dependsOn")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
        )
    }
    // Without "products", openingProduct is empty and products is empty. Otherwise only keys
    // matching a step key are kept.
    val pr = j.optJSONObject("products")
    // hasReviewSteps records whether the key exists, so an absent list can be told apart from an
    // empty one.
    val reviewArr = j.optJSONArray("reviewSteps")
    val reviewSteps = reviewArr?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
    val contextWarnings = j.optJSONArray("contextWarnings")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    // 9 is the fallback total when the plan lists no steps.
    return PlanView(
        id = j.optString("id"),
        title = j.optString("title"),
        step = j.optInt("step"),
        total = j.optInt("total", if (steps.isNotEmpty()) steps.size else 9),
        done = j.optBoolean("done"),
        steps = steps,
        baseId = j.optString("baseId"),
        openingProduct = pr?.optString("opening").orEmpty(),
        products = steps.filter { pr != null && pr.has(it.key) }.associate { it.key to pr?.optString(it.key).orEmpty() },
        reviewSteps = reviewSteps,
        hasReviewSteps = j.has("reviewSteps"),
        contextWarnings = contextWarnings,
    )
}

// landMobileOpening writes the phone-drafted opening into the book's manuscript as
// chapter 1, then — only after that lands — removes the wizard's opening entry from
// the knowledge base (best effort). An existing file is never overwritten; on failure
// the product stays in the plan.
internal suspend fun landMobileOpening(wsId: String, baseId: String, text: String): String = withContext(Dispatchers.IO) {
    val profiles = Api.bookProfiles()
    // The first profile with a matching workspaceId wins. With no match, the default directory is
    // used.
    val settings = (0 until profiles.length()).mapNotNull { profiles.optJSONObject(it) }
        .firstOrNull { it.optString("workspaceId") == wsId }
        ?.optJSONObject("settings")
    // Manuscript directory: writeDir, then manuscriptDir, then the default.
    val dir = settings?.optString("writeDir")?.takeIf { it.isNotBlank() }
        ?: settings?.optString("manuscriptDir")?.takeIf { it.isNotBlank() }
        ?: "正文"
    val path = chapterDraftPath(dir, 1, "开篇")
    // Trimming first lets a heading after leading whitespace still be detected.
    val body = text.trim()
    // Add a chapter heading unless the text already starts with a markdown heading.
    val content = if (!Regex("^#{1,6}\\s").containsMatchIn(body)) "# 第1章 开篇\n\n$body" else body
    // Writing the chapter comes first. Any failure returns here, so the wizard entry is removed
    // only once the chapter exists.
    try {
        Api.createFile(wsId, path, content)
    } catch (e: Exception) {
        // FILE_EXISTS gets its own message because the existing file was left untouched rather
        // than failing to write.
        return@withContext if (e is ApiException && e.code == "FILE_EXISTS") {
            "正文里已有 $path，没有覆盖；产物仍保留在规划中。"
        } else {
            "未能写入正文：${friendlyError(e)}。产物仍保留在规划中，可重试。"
        }
    }
    // A failure here does not undo the written chapter. It only changes the reply to a warning.
    try {
        val entries = Api.knowledgeEntries(baseId)
        // Only the first matching wizard entry is deleted.
        val opening = (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }.firstOrNull {
            it.optString("category") == "chapter" &&
                it.optString("title") == "开篇第一章" &&
                it.optString("sourceKind") == "wizard"
        }
        if (opening != null) {
            Api.deleteKnowledgeEntry(opening.optString("id"))
        }
    } catch (e: Exception) {
        return@withContext "第一章已写入 $path；设定集中的开篇条目未能移出，请稍后检查。"
    }
    "第一章已写入 $path，可继续逐章写作。"
}

/**
 * Step index is zero-based, so index 2 titled "大纲" maps to "立项规划/第3步-大纲.md".
 */
fun planResultPath(step: PlanStep): String = "立项规划/第${step.index + 1}步-${step.title}.md"

// planStepExtras builds the phone's extra guidance for a plan step: the half-course
// planning rule for the outline and chapters steps, and the guard block that has the
// step read the anchor card and growth ladder before writing.
fun planStepExtras(
    stepKey: String,
): String {
    val half = when (stepKey) {
        "outline" -> "## 半程规划要求\n只把前半程（到第一个大高潮或第一卷结束）写细：起因、阶段目标、关键转折、阶段结局。\n后半程只写主线方向与结局锁，不要编造细节——后面写到了会按「分段规划」再补。"
        "chapters" -> "## 半程规划要求\n分章只细化到第 30 章：每章一行「第NNN章：发生什么｜钩子：章末钩子」。\n第 30 章之后只列卷级目标，不逐章展开。之后每写到离规划尽头 10 章时，会按「分段规划」每次补 30 章。"
        else -> ""
    }
    val guards = "## 本书的锚点卡与成长阶梯（先读，再写本步）\n- `立项规划/锚点卡.md`（如果存在）：这是本书的简介与底线，本步产物不得违背它。如果你认为锚点本身应该修改，在产物最后单独写一段「## 锚点修改建议」，不要自行改写锚点。\n- `立项规划/成长阶梯.md`（如果存在）：本步产物必须与它一致：人物的起点与终点要落在阶梯的阶段上，势力、资源要对应到阶段，章节安排要对得上阶段总表。如果你认为阶梯本身应该修改，在产物最后单独写一段「## 成长阶梯修改建议」，不要自行改写。"
    // Steps other than outline and chapters get only the guard block, with no leading blank lines.
    return listOf(half, guards).filter { it.isNotEmpty() }.joinToString("\n\n")
}
