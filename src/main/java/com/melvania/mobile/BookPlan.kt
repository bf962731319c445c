/*
 * Drives the phone side of a nine-step book-planning wizard: it turns the server's plan JSON into
 * a PlanView and renders NineStepPanel, which shows progress, the current step's inputs, a panel
 * that dispatches the step to the desktop, and the step's product. Loading runs through load,
 * which fetches on the IO dispatcher and hands the result to showPlan. showPlan replaces the plan
 * and reseeds the product from the plan's stored products. A finished desktop job reaches
 * readProduct through readFinishedStepProduct and nineStepPanelSelectBlock, which reads the step's
 * result file. Adopting, skipping, rewinding and restarting share the adopting flag, so only one
 * such operation runs at a time, and each ends in showPlan. Adopting the opening step also calls
 * landMobileOpening to write chapter 1.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Workspace-relative path of the book's anchor card.
const val ANCHOR_CARD_PATH = "立项规划/锚点卡.md"

// Sent in place of the anchor-card task when the desktop client is too old to run it:
// asks the agent to do nothing and reply that the desktop client needs updating.
private const val ANCHOR_FALLBACK = "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：「请把电脑端青羽 更新到最新版本后，再从手机生成锚点卡」。"

// parsePlanView maps a plan JSON object to a PlanView.
fun parsePlanView(j: JSONObject): PlanView {
    // A missing "steps" array yields an empty list, which later makes total fall back to 9 unless
    // "total" is present.
    val stepsArr = j.optJSONArray("steps")
    // mapNotNull drops entries that are not JSON objects, and index defaults to the array
    // position. A step object at position 2 with no "index" gets index 2 and is shown as step 3.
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
    // "products" is an object keyed by step key. Only keys that match a parsed step are kept in
    // PlanView.products, so with steps outline and chapters, a products object holding outline and
    // extra keeps only outline. The opening text is read from the same object separately.
    val pr = j.optJSONObject("products")
    // supportsReviewFlags checks that the key exists rather than that the array is non-empty, so
    // an empty "reviewSteps" array still counts as supported, while a missing one does not.
    val reviewArr = j.optJSONArray("reviewSteps")
    // Converting to a set collapses duplicate step keys, and a missing array gives an empty set.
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
        opening = pr?.optString("opening").orEmpty(),
        products = steps.filter { pr != null && pr.has(it.key) }.associate { it.key to pr?.optString(it.key).orEmpty() },
        reviewSteps = reviewSteps,
        supportsReviewFlags = j.has("reviewSteps"),
        contextWarnings = contextWarnings,
    )
}

// landMobileOpening writes the phone-drafted opening into the book's manuscript as
// chapter 1, then — only after that lands — removes the wizard's opening entry from
// the knowledge base (best effort). An existing file is never overwritten; on failure
// the product stays in the plan.
internal suspend fun landMobileOpening(wsId: String, baseId: String, text: String): String = withContext(Dispatchers.IO) {
    // Finds the first book profile whose workspaceId matches. If none matches, or it has no
    // settings, the directory falls back to the default below.
    val profiles = Api.bookProfiles()
    val settings = (0 until profiles.length()).mapNotNull { profiles.optJSONObject(it) }
        .firstOrNull { it.optString("workspaceId") == wsId }
        ?.optJSONObject("settings")
    // Manuscript directory: writeDir, then manuscriptDir, then the default.
    val dir = settings?.optString("writeDir")?.takeIf { it.isNotBlank() }
        ?: settings?.optString("manuscriptDir")?.takeIf { it.isNotBlank() }
        ?: "正文"
    // Always targets chapter 1, so a second landing hits the same path and is reported as an
    // existing file rather than overwriting it.
    val path = chapterDraftPath(dir, 1, "开篇")
    // Trimming first makes the heading check below see the first real character.
    val body = text.trim()
    // Add a chapter heading unless the text already starts with a markdown heading.
    val content = if (!Regex("^#{1,6}\\s").containsMatchIn(body)) "# 第1章 开篇\n\n$body" else body
    // The file is written before anything else. Any failure returns early, so the wizard's
    // knowledge entry is only removed once the chapter exists.
    try {
        Api.createFile(wsId, path, content)
    } catch (e: Exception) {
        // An existing file gets its own message, so the user knows nothing was overwritten. Every
        // other error reads as a retryable failure.
        return@withContext if (e is ApiException && e.code == "FILE_EXISTS") {
            "正文里已有 $path，没有覆盖；产物仍保留在规划中。"
        } else {
            "未能写入正文：${friendlyError(e)}。产物仍保留在规划中，可重试。"
        }
    }
    // Cleanup runs in its own try, so a failure here still reports the chapter as written and only
    // warns about the leftover entry.
    try {
        val entries = Api.knowledgeEntries(baseId)
        // Only the first entry that matches all three fields is removed. Other chapter entries, or
        // entries from other sources, stay.
        val opening = (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }.firstOrNull {
            it.optString("category") == "chapter" &&
                it.optString("title") == "开篇第一章" &&
                it.optString("sourceKind") == "wizard"
        }
        // If no matching entry exists, nothing is deleted and the success message is still
        // returned.
        if (opening != null) {
            Api.deleteKnowledgeEntry(opening.optString("id"))
        }
    } catch (e: Exception) {
        return@withContext "第一章已写入 $path；设定集中的开篇条目未能移出，请稍后检查。"
    }
    "第一章已写入 $path，可继续逐章写作。"
}

/**
 * Step indexes are zero-based, so a step with index 5 titled 主线大纲 maps to 立项规划/第6步-主线大纲.md. The
 * title goes into the path unchanged. readProduct reads this same path, and the UI shows it on the
 * read button.
 */
fun planResultPath(step: PlanStep): String = "立项规划/第${step.index + 1}步-${step.title}.md"

// planStepExtras builds the phone's extra guidance for a plan step: the half-course
// planning rule for the outline and chapters steps, and the guard block that has the
// step read the anchor card and growth ladder before writing.
fun planStepExtras(
    stepKey: String,
): String {
    // Only the outline and chapters steps get the half-course rule. Every other key gets an empty
    // string, which is dropped before joining.
    val half = when (stepKey) {
        "outline" -> "## 半程规划要求\n只把前半程（到第一个大高潮或第一卷结束）写细：起因、阶段目标、关键转折、阶段结局。\n后半程只写主线方向与结局锁，不要编造细节——后面写到了会按「分段规划」再补。"
        "chapters" -> "## 半程规划要求\n分章只细化到第 30 章：每章一行「第NNN章：发生什么｜钩子：章末钩子」。\n第 30 章之后只列卷级目标，不逐章展开。之后每写到离规划尽头 10 章时，会按「分段规划」每次补 30 章。"
        else -> ""
    }
    // The guard block is added for every step key, so the result is never empty.
    val guards = "## 本书的锚点卡与成长阶梯（先读，再写本步）\n- `立项规划/锚点卡.md`（如果存在）：这是本书的简介与底线，本步产物不得违背它。如果你认为锚点本身应该修改，在产物最后单独写一段「## 锚点修改建议」，不要自行改写锚点。\n- `立项规划/成长阶梯.md`（如果存在）：本步产物必须与它一致：人物的起点与终点要落在阶梯的阶段上，势力、资源要对应到阶段，章节安排要对得上阶段总表。如果你认为阶梯本身应该修改，在产物最后单独写一段「## 成长阶梯修改建议」，不要自行改写。"
    // For a key such as "world", only the guard block is returned. For "outline", the half-course
    // rule comes first, separated by a blank line.
    return listOf(half, guards).filter { it.isNotEmpty() }.joinToString("\n\n")
}

/**
 * Renders the whole planning screen for one workspace. refreshTick forces a reload when it
 * changes, and seedTitle and seedHint prefill the book title and the step hint. All helper
 * functions below receive this composable's state holders and write back into them from coroutines
 * in its scope.
 */
@Composable
fun NineStepPanel(
    wsId: String,
    wsName: String,
    refreshTick: Int,
    openAnnotation: (String) -> Unit,
    openEditor: (String, String) -> Unit,
    seedTitle: String = "",
    seedHint: String = "",
) {
    // plan, loading and landingMessage are keyed on wsId, so they reset when the workspace
    // changes. The unkeyed holders keep their values until load or showPlan overwrite them.
    val plan = remember(wsId) { mutableStateOf<PlanView?>(null) }
    val loading = remember(wsId) { mutableStateOf(true) }
    // Set by the start button and cleared by load when it finishes, so the button stays disabled
    // during the request.
    val starting = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Text of the current step's product. Null means nothing is loaded yet, and an empty string
    // means manual entry has started.
    val product = remember { mutableStateOf<String?>(null) }
    val productError = remember { mutableStateOf<String?>(null) }
    val reading = remember { mutableStateOf(false) }
    // Shared busy flag for adopt, skip, rewind, restart and opening landing. Buttons that start
    // those operations are disabled while it is true.
    val adopting = remember { mutableStateOf(false) }
    // Saveable state survives configuration changes, and it resets whenever the workspace or
    // either seed changes.
    val title = rememberSaveable(wsId, seedTitle, seedHint) { mutableStateOf(seedTitle) }
    val hint = rememberSaveable(wsId, seedTitle, seedHint) { mutableStateOf(seedHint) }
    // Holds "planId:step" for the step the current hint was typed on, so the effect below can tell
    // when the plan has moved on.
    val hintStep = rememberSaveable(wsId, seedTitle, seedHint) { mutableStateOf("") }
    // When true, the product card is in edit mode. showPlan and a successful read turn it off.
    val editingProduct = remember { mutableStateOf(false) }
    // Status message shown under the planning list.
    val landingMessage = remember(wsId) { mutableStateOf<String?>(null) }
    // Controls the sheet that shows the anchor card file.
    val anchorSheet = remember { mutableStateOf(false) }
    // Whether the book-context dialog is open.
    val showContext = remember { mutableStateOf(false) }
    // Key of the step whose review dialog is open.
    val reviewStep = remember { mutableStateOf<String?>(null) }
    // Passed to the review dialog as its initial assist mode, alongside reviewStep.
    val reviewAssist = remember { mutableStateOf(false) }
    // A non-null value shows the confirmation dialog at the bottom of the screen, and confirming
    // it runs nineStepPanelChangePlan.
    val confirm = remember { mutableStateOf<PlanConfirmation?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Reruns on a workspace change or refresh tick. allowStart is false here, so an automatic load
    // only reads an existing plan.
    LaunchedEffect(wsId, refreshTick) {
        load(scope, loading, loadError, wsId, plan, product, productError, editingProduct, starting, false)
    }

    // Seed the title and reset the hint when the plan moves to another step.
    val p = plan.value
    // p and cur are snapshots from this composition. Every callback below, including adopt and
    // dispatch, works with these values rather than rereading plan.
    val cur = p?.current
    LaunchedEffect(p?.id, p?.step) {
        if (p == null) return@LaunchedEffect
        // Only seeds a blank title, so text the user typed or a restored saved title is kept. A
        // blank plan title falls back to the workspace name.
        if (title.value.isBlank()) title.value = p.title.ifBlank { wsName }
        val stepKey = "${p.id}:${p.step}"
        // With hintStep "a:2" and the plan moving to step 3, stepKey becomes "a:3" and the hint is
        // cleared. On the first run hintStep is empty, so a seeded hint survives.
        if (hintStep.value.isNotEmpty() && hintStep.value != stepKey) hint.value = ""
        hintStep.value = stepKey
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The progress bar shows during any load, including the one started by the start button.
        if (loading.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = MelvaNiaTheme.primary,
                trackColor = MelvaNiaTheme.surfaceCard,
            )
        }
        loadError.value?.let { message ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MelvaNiaTheme.rose.copy(alpha = 0.10f),
            ) {
                Text(
                    "读取规划失败：$message",
                    modifier = Modifier.padding(12.dp),
                    color = MelvaNiaTheme.rose,
                    fontSize = 12.5.sp,
                )
            }
        }
        // The empty state shows only when loading finished without error and returned no plan.
        if (p == null && !loading.value && loadError.value == null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MelvaNiaTheme.surfaceDark,
                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("这本书还没有规划", color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "九步：定位 → 核心创意 → 世界观 → 人物 → 势力与关系 → 主线大纲 → 分卷分章 → 简介与包装 → 开篇第一章。每一步由托管这本书的电脑上的助手生成，手机上看进度、读产物、采纳；产物会存进这本书的设定集，后面每一步都在前一步的基础上推进。",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        "想一次做完（锚点卡 + 成长阶梯 + 自动连做九步 + 第一章），用上面的「基于简介」。",
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                    // Calls load with allowStart = true, the only path here that can create a
                    // plan. load clears starting whether the request succeeds or fails.
                    Button(
                        onClick = {
                            starting.value = true
                            load(scope, loading, loadError, wsId, plan, product, productError, editingProduct, starting, true)
                        },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !starting.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primaryIndigo),
                    ) { Text(if (starting.value) "开始中…" else "开始") }
                }
            }
        }
        if (p != null) {
            // Server-supplied context warnings are shown verbatim above the plan controls.
            for (warning in p.contextWarnings) {
                Text(warning, color = MelvaNiaTheme.amber, fontSize = 12.sp)
            }
            OutlinedButton(
                onClick = { showContext.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("本书资料与讨论结论") }
            // Opens the confirmation dialog instead of restarting directly. It is disabled while
            // another plan operation runs.
            TextButton(
                onClick = { confirm.value = PlanConfirmation.Restart },
                enabled = !adopting.value,
            ) { Text("另起一份新的规划") }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MelvaNiaTheme.surfaceDark,
                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // While the plan is unfinished, p.step is shown as the count of completed
                    // steps out of p.total.
                    Text(
                        if (p.done) "${p.total} 步已走完" else "已完成 ${p.step} / ${p.total} 步",
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        for (s in p.steps) {
                            // Finished steps can be tapped to rewind to them.
                            val stepModifier = if (s.completed && !adopting.value && !p.done) {
                                Modifier.clickable { confirm.value = PlanConfirmation.Rewind(s) }
                            } else {
                                Modifier
                            }
                            Column(
                                stepModifier,
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Box(
                                    Modifier
                                        .size(26.dp)
                                        .clip(CircleShape)
                                        .background(
                                            when {
                                                // completed is checked first, so a step flagged both
                                                // completed and current is drawn as completed with a
                                                // check mark.
                                                s.completed -> MelvaNiaTheme.emerald.copy(alpha = 0.18f)
                                                s.current -> MelvaNiaTheme.primary
                                                else -> MelvaNiaTheme.surfaceCard
                                            },
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (s.completed) {
                                        Icon(
                                            Icons.Filled.Check,
                                            null,
                                            Modifier.size(15.dp),
                                            tint = MelvaNiaTheme.emeraldInk,
                                        )
                                    } else {
                                        Text(
                                            "${s.index + 1}",
                                            color = if (s.current) Color.White else MelvaNiaTheme.textMuted,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                                Text(
                                    s.title,
                                    color = if (s.current) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary,
                                    fontSize = 10.5.sp,
                                    fontWeight = if (s.current) FontWeight.SemiBold else FontWeight.Normal,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // The rewind hint appears only after at least one step and only while the plan
                    // is unfinished, which is when completed steps are clickable.
                    if (p.step > 0 && !p.done) {
                        Text("点击已走过的步骤可回退重做", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    }
                }
            }
            // The current-step section needs an unfinished plan and a current step. Otherwise the
            // completed section below is shown.
            if (!p.done && cur != null) {
                val resultPath = planResultPath(cur)
                Text(
                    "第 ${cur.index + 1} 步 · ${cur.title}",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // take(60) truncates pasted text to 60 characters instead of rejecting it.
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("书名") },
                    singleLine = true,
                )
                // The hint is capped at 600 characters the same way.
                OutlinedTextField(
                    value = hint.value,
                    onValueChange = { hint.value = it.take(600) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("本步补充要求（可选）") },
                    maxLines = 5,
                    minLines = 2,
                )
                // The job key combines workspace, plan id and step key, so each step of each plan
                // tracks its own job. buildJob reads title and hint only when the job is built,
                // trimmed. onFinished hands the job result to readFinishedStepProduct.
                DispatchPanel(
                    wsId = wsId,
                    jobKey = "$wsId:PLAN:${p.id}:${cur.key}",
                    kind = WritingJobKind.PLAN_STEP,
                    bookTitle = wsName,
                    jobTitle = "九步规划 · 第 ${cur.index + 1} 步「${cur.title}」",
                    enabled = true,
                    buttonLabel = "下发给电脑端生成本步",
                    // Older desktop clients only understand plain prompts.
                    buildPrompt = { "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后重新生成规划。" },
                    buildJob = {
                        WritingJobSpec.PlanStepInput(p.id, cur.key, title.value.trim(), hint.value.trim())
                    },
                    openAnnotation = openAnnotation,
                    onFinished = { result ->
                        readFinishedStepProduct(scope, productError, cur, p, wsId, reading, plan, product, editingProduct, result)
                    },
                )
                // Errors from reading the product file, including the note that an automatic read
                // did not overwrite the current product.
                productError.value?.let {
                    Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp, lineHeight = 17.sp)
                }
                // An empty string still counts as a product, so manual entry shows the card rather
                // than the read buttons.
                val text = product.value
                if (text != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = MelvaNiaTheme.surfaceDark,
                        border = BorderStroke(1.dp, MelvaNiaTheme.emerald),
                    ) {
                        // The third argument flags the opening step for the card. Adopting runs
                        // with skip = false, so nineStepPanelAdopt requires a non-null product.
                        NineStepProductCard(
                            cur, text, cur.key == "opening", clipboard, editingProduct, product, reading.value, adopting.value,
                            onReadProduct = { readProduct(cur, p, scope, wsId, reading, productError, plan, product, editingProduct) },
                            onAdopt = {
                                nineStepPanelAdopt(
                                    p, cur, scope, product, adopting, wsId, title, plan, productError,
                                    editingProduct, landingMessage, skip = false,
                                )
                            },
                        )
                    }
                } else {
                    // Manual read, with automatic left false, so it replaces any product shown. It
                    // is disabled while a read is running.
                    TextButton(
                        onClick = {
                            readProduct(cur, p, scope, wsId, reading, productError, plan, product, editingProduct)
                        },
                        enabled = !reading.value,
                    ) {
                        Text(
                            if (reading.value) "读取中…" else "读取电脑端写好的产物（$resultPath）",
                            fontSize = 12.5.sp,
                        )
                    }
                    // Starts manual entry with an empty product in edit mode, which swaps these
                    // buttons for the product card.
                    TextButton(onClick = {
                        product.value = ""
                        editingProduct.value = true
                    }) { Text("手动填写") }
                }
                // Skipping also goes through the confirmation dialog, then through
                // nineStepPanelAdopt with skip = true.
                TextButton(
                    onClick = { confirm.value = PlanConfirmation.Skip },
                    enabled = !adopting.value,
                ) { Text("跳过本步") }
                // The anchor card section appears from the third step (index 2) onward.
                if (cur.index >= 2) {
                    AnchorCardSection(wsId, wsName, openAnnotation) { anchorSheet.value = true }
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MelvaNiaTheme.emerald.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, MelvaNiaTheme.emerald.copy(alpha = 0.30f)),
                ) {
                    Text(
                        "九步规划已全部完成",
                        modifier = Modifier.padding(14.dp),
                        color = MelvaNiaTheme.emerald,
                        fontSize = 13.sp,
                    )
                }
                // The review callback stores the step key and assist flag, which opens the review
                // dialog below. The last callback replaces the plan directly, without showPlan.
                BookPlanningList(
                    wsId,
                    p,
                    refreshTick,
                    { item: PlanStep, assist: Boolean ->
                        reviewStep.value = item.key
                        reviewAssist.value = assist
                    },
                    { chapter: ChapterFile -> openEditor(chapter.nodeId, chapter.path) },
                    { updated: PlanView -> plan.value = updated },
                )
                landingMessage.value?.let {
                    Text(it, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                }
                // Shown only when the plan holds adopted opening text. It lands p.opening, the
                // stored text, not the product state.
                if (p.opening.isNotBlank()) {
                    TextButton(
                        onClick = { landAdoptedOpening(scope, adopting, wsId, p, landingMessage) },
                        enabled = !adopting.value,
                    ) {
                        Text(if (adopting.value) "写入中…" else "将已采纳的开篇写入正文")
                    }
                }
            }
        }

        Text(
            "电脑端按九步向导组装每一步，带上创作方向、锚点卡、成长阶梯、本书参考库、技能和讨论结论。",
            color = MelvaNiaTheme.textMuted,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
        )
    }

    // The review dialog is open while reviewStep is non-null, and its changes trigger a full
    // reload through load.
    reviewStep.value?.let { rs ->
        BookPlanningReviewDialog(
            wsId = wsId,
            wsName = wsName,
            openAnnotation = openAnnotation,
            onOpenChapter = { chapter: ChapterFile? -> chapter?.let { openEditor(it.nodeId, it.path) } },
            initialStep = rs,
            initialAssist = reviewAssist.value,
            onChanged = {
                load(scope, loading, loadError, wsId, plan, product, productError, editingProduct, starting, false)
            },
            onDismiss = { reviewStep.value = null },
        )
    }

    // The path string matches ANCHOR_CARD_PATH.
    if (anchorSheet.value) {
        WorkspaceFileSheet(
            wsId = wsId,
            path = "立项规划/锚点卡.md",
            openEditor = openEditor,
            onDismiss = { anchorSheet.value = false },
        )
    }
    // The context dialog needs a loaded plan for its id. On save, the returned JSON is parsed
    // straight into plan, so product and edit state are left as they were.
    plan.value?.let { pNow ->
        if (showContext.value) {
            PlanContextDialog(
                wsId = wsId,
                planId = pNow.id,
                onDismiss = { showContext.value = false },
                onSaved = { from: JSONObject ->
                    plan.value = parsePlanView(from)
                    showContext.value = false
                    Snack.show("本书资料与讨论结论已保存")
                },
            )
        }
    }

    // The dialog clears confirm before dispatching, so it closes at once. p and cur come from this
    // composition's snapshot.
    confirm.value?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    nineStepPanelChangePlan(
                        p, scope, adopting, cur, product, wsId, title, plan, productError,
                        editingProduct, landingMessage, hint, wsName, action,
                    )
                }) {
                    // As a when expression without else, this must be exhaustive, so Restart,
                    // Rewind and Skip are all the PlanConfirmation cases.
                    Text(when (action) {
                        PlanConfirmation.Restart -> "另起一份"
                        is PlanConfirmation.Rewind -> "回退重做"
                        PlanConfirmation.Skip -> "跳过"
                    })
                }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("取消") } },
            title = {
                Text(when (action) {
                    PlanConfirmation.Restart -> "另起一份新的规划"
                    is PlanConfirmation.Rewind -> "回退到第 ${action.step.index + 1} 步重做"
                    PlanConfirmation.Skip -> "跳过本步"
                })
            },
            text = {
                Text(when (action) {
                    // The body text warns what each action discards, matching what
                    // nineStepPanelChangePlan and nineStepPanelAdopt then do.
                    PlanConfirmation.Restart -> "当前进度会保留在旧记录里。本步未保存的内容会丢失。"
                    is PlanConfirmation.Rewind -> "已产出的设定条目不会删除，重做会覆盖同名条目。本步未保存的内容会丢失。"
                    PlanConfirmation.Skip -> "本步未保存的内容不会写入设定集。"
                })
            },
        )
    }
}

// State accessors of the nine-step panel and the coroutines that load the plan and read the
// product result.
private fun MutableState<PlanView?>.plan() = value
private fun MutableState<PlanView?>.planState(value: PlanView?) { this.value = value }
private fun MutableState<Boolean>.loading() = value
private fun MutableState<Boolean>.loading(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.starting() = value
private fun MutableState<Boolean>.starting(value: Boolean) { this.value = value }
private fun MutableState<String?>.loadError() = value
private fun MutableState<String?>.loadError(value: String?) { this.value = value }
private fun MutableState<String?>.product() = value
internal fun MutableState<String?>.product(value: String?) { this.value = value }
private fun MutableState<String?>.productError() = value
internal fun MutableState<String?>.productError(value: String?) { this.value = value }
internal fun MutableState<Boolean>.reading() = value
private fun MutableState<Boolean>.reading(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.adopting() = value
internal fun MutableState<Boolean>.adopting(value: Boolean) { this.value = value }
internal fun MutableState<String>.title() = value
private fun MutableState<String>.title(value: String) { this.value = value }
private fun MutableState<String>.hint() = value
private fun MutableState<String>.hint(value: String) { this.value = value }
private fun MutableState<String>.hintStep() = value
private fun MutableState<String>.hintStep(value: String) { this.value = value }
internal fun MutableState<Boolean>.editingProduct() = value
internal fun MutableState<Boolean>.editingProduct(value: Boolean) { this.value = value }
private fun MutableState<String?>.landingMessage() = value
internal fun MutableState<String?>.landingMessage(value: String?) { this.value = value }
private fun MutableState<Boolean>.anchorSheet() = value
private fun MutableState<Boolean>.anchorSheet(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.showContext() = value
private fun MutableState<Boolean>.showContext(value: Boolean) { this.value = value }
private fun MutableState<String>.reviewStep() = value
private fun MutableState<String>.reviewStep(value: String) { this.value = value }
private fun MutableState<Boolean>.reviewAssist() = value
private fun MutableState<Boolean>.reviewAssist(value: Boolean) { this.value = value }
private fun MutableState<PlanConfirmation?>.confirm() = value
private fun MutableState<PlanConfirmation?>.confirm(value: PlanConfirmation?) { this.value = value }

/**
 * Swaps in a new plan and resets the product to the stored product for the new current step, or
 * null when that is missing or blank. With current key "world" and a non-blank products["world"],
 * the card shows that text. Otherwise the read buttons return. It also clears any product error
 * and leaves edit mode.
 */
private fun showPlan(
    plan: MutableState<PlanView?>,
    product: MutableState<String?>,
    productError: MutableState<String?>,
    editingProduct: MutableState<Boolean>,
    nextPlan: PlanView?,
) {
    plan.planState(nextPlan)
    val stepKey = nextPlan?.current?.key
    product.product(stepKey?.let { nextPlan?.products?.get(it) }?.takeIf { it.isNotBlank() })
    productError.productError(null)
    editingProduct.editingProduct(false)
}

/**
 * Runs in the panel's scope and fetches on the IO dispatcher. On failure the old plan stays and
 * only loadError is set. allowStart is passed through to loadNovelPlanView.
 */
private fun load(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    wsId: String,
    plan: MutableState<PlanView?>,
    product: MutableState<String?>,
    productError: MutableState<String?>,
    editingProduct: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    allowStart: Boolean,
) {
    scope.launch {
        // The previous error is cleared up front, so a retry does not show a stale message while
        // loading.
        loading.loading(true); loadError.loadError(null)
        try {
            val next = withContext(Dispatchers.IO) {
                loadNovelPlanView(wsId, allowStart)
            }
            showPlan(plan, product, productError, editingProduct, next)
        } catch (e: Exception) {
            loadError.loadError(friendlyError(e))
        }
        // Both flags reset after success and failure alike, which re-enables the start button.
        loading.loading(false); starting.starting(false)
    }
}

/**
 * Reads the step's result file and shows it as the product. The plan id and step key are captured
 * before the read, so a result that arrives after the user has moved on is dropped. With automatic
 * = true, an existing product is kept and only a notice is shown.
 */
internal fun readProduct(
    cur: PlanStep?,
    p: PlanView?,
    scope: kotlinx.coroutines.CoroutineScope,
    wsId: String,
    reading: MutableState<Boolean>,
    productError: MutableState<String?>,
    plan: MutableState<PlanView?>,
    product: MutableState<String?>,
    editingProduct: MutableState<Boolean>,
    automatic: Boolean = false,
) {
    // Without a current step or plan there is no path to read, so the call does nothing.
    val step = cur ?: return
    val planId = p?.id ?: return
    scope.launch {
        reading.reading(true); productError.productError(null)
        try {
            val text = readWorkspaceText(wsId, planResultPath(step))
            val activePlan = plan.plan()
            // Only apply the result if the same plan and step are still shown.
            if (activePlan?.id == planId && plan.plan()?.current?.key == step.key) {
                // If the file is missing or blank, an error names the expected path. A successful
                // read stores trimmed text and leaves edit mode.
                if (text.isNullOrBlank()) productError.productError("电脑端还没有写出 ${planResultPath(step)}")
                else if (automatic && product.product() != null) {
                    productError.productError("电脑端已写好结果；当前产物没有被覆盖，可选择读取并替换。")
                } else {
                    product.product(text.trim())
                    editingProduct.editingProduct(false)
                }
            }
        } catch (e: Exception) {
            productError.productError(friendlyError(e))
        }
        // reading is cleared even when the result was dropped as stale or an exception was caught.
        reading.reading(false)
    }
}

/** Adopt the current step's product (or skip the step). For the opening step the
 *  adopted text is then landed and the result shown as the landing message. */
private fun nineStepPanelAdopt(
    p: PlanView?,
    cur: PlanStep?,
    scope: CoroutineScope,
    productState: MutableState<String?>,
    adoptingState: MutableState<Boolean>,
    wsId: String,
    titleState: MutableState<String>,
    planState: MutableState<PlanView?>,
    productErrorState: MutableState<String?>,
    editingProductState: MutableState<Boolean>,
    landingMessageState: MutableState<String?>,
    skip: Boolean,
) {
    // Skipping sends an empty text. Adopting with no product returns silently. A call made while
    // adopting is true also returns, so at most one plan operation is in flight.
    if (p == null || cur == null) return
    val text = if (skip) "" else (productState.product() ?: return)
    if (adoptingState.adopting()) return
    scope.launch {
        adoptingState.adopting(true)
        try {
            val updated = withContext(Dispatchers.IO) {
                // Sends the plan id, step key, product text, the step number this screen was
                // showing and the trimmed title. The response JSON is the updated plan.
                Api.advanceNovelPlan(p.id, cur.key, text, p.step, titleState.title().trim())
            }
            // The new plan comes from the response, so the next step's stored product, if any,
            // appears immediately.
            showPlan(planState, productState, productErrorState, editingProductState, parsePlanView(updated))
            if (skip || cur.key != "opening") {
                Snack.show(
                    if (skip) "已跳过「${cur.title}」" else "「${cur.title}」已保存到设定集，进入下一步",
                )
            } else {
                // The opening step lands the adopted text as chapter 1 after the plan has
                // advanced. A landing failure only sets the message and does not undo the
                // adoption.
                landingMessageState.value = try {
                    landMobileOpening(wsId, p.baseId, text)
                } catch (e: Exception) {
                    "未能写入正文：${friendlyError(e)}。产物仍保留在规划中，可重试。"
                }
            }
        } catch (e: Exception) {
            // A failed advance leaves plan and product unchanged, so the user can retry with the
            // same text.
            Snack.show("采纳失败：${friendlyError(e)}", true)
        }
        // Cleared on both paths, which re-enables the adopt, skip and restart controls.
        adoptingState.adopting(false)
    }
}

/** Apply a plan confirmation: skip reuses [nineStepPanelAdopt]'s skip path; any
 *  other action changes the plan off the main thread and shows the new plan. */
private fun nineStepPanelChangePlan(
    p: PlanView?,
    scope: CoroutineScope,
    adoptingState: MutableState<Boolean>,
    cur: PlanStep?,
    productState: MutableState<String?>,
    wsId: String,
    titleState: MutableState<String>,
    planState: MutableState<PlanView?>,
    productErrorState: MutableState<String?>,
    editingProductState: MutableState<Boolean>,
    landingMessageState: MutableState<String?>,
    hintState: MutableState<String>,
    wsName: String,
    action: PlanConfirmation,
) {
    // A null plan or a running operation makes the confirmation a no-op. The dialog has already
    // closed by then.
    if (p == null || adoptingState.adopting()) return
    // Skip goes through adopt's skip path, which returns silently without a current step.
    if (action == PlanConfirmation.Skip) {
        nineStepPanelAdopt(
            p, cur, scope, productState, adoptingState, wsId,
            titleState, planState, productErrorState, editingProductState,
            landingMessageState, skip = true,
        )
        return
    }
    // Rewind and Restart both go through requestPlanChange on the IO dispatcher. Its response is
    // parsed as the new plan.
    scope.launch {
        adoptingState.adopting(true)
        try {
            val data = withContext(Dispatchers.IO) {
                requestPlanChange(action, p, wsId)
            }
            // showPlan also resets the product to whatever the new current step already has
            // stored.
            showPlan(planState, productState, productErrorState, editingProductState, parsePlanView(data))
            // Clear the hint and the landing message for the new plan.
            hintState.hint("")
            landingMessageState.landingMessage(null)
            if (action == PlanConfirmation.Restart) {
                // Take the new plan's title, falling back to the workspace name.
                val fresh = data.optString("title").ifBlank { wsName }
                titleState.title(fresh)
            }
            // Skip returned earlier, so the else branch here covers only Restart.
            Snack.show(
                when (action) {
                    is PlanConfirmation.Rewind -> "已回退到「${action.step.title}」"
                    else -> "已另起一份规划"
                },
            )
        } catch (e: Exception) {
            // On failure the plan, hint and title stay as they were.
            Snack.show("操作失败：${friendlyError(e)}", true)
        }
        adoptingState.adopting(false)
    }
}

/**
 * adopting is set before the coroutine starts, so the landing button disables on this click.
 * nineStepPanelAdoptBlock clears it after the landing finishes.
 */
private fun landAdoptedOpening(
    scope: CoroutineScope,
    adoptingState: MutableState<Boolean>,
    wsId: String,
    p: PlanView,
    landingMessageState: MutableState<String?>,
) {
    adoptingState.adopting(true)
    scope.launch { nineStepPanelAdoptBlock(wsId, p, landingMessageState, adoptingState) }
}

/**
 * Called when the step's desktop job finishes. It forwards the result id and starts the automatic
 * read of the step's product. readProduct launches its own coroutine in the same scope.
 */
private fun readFinishedStepProduct(
    scope: CoroutineScope,
    productErrorState: MutableState<String?>,
    cur: PlanStep,
    p: PlanView,
    wsId: String,
    readingState: MutableState<Boolean>,
    planState: MutableState<PlanView?>,
    productState: MutableState<String?>,
    editingProductState: MutableState<Boolean>,
    id: String,
) {
    scope.launch {
        nineStepPanelSelectBlock(
            id, productErrorState, cur, p, scope, wsId,
            readingState, planState, productState, editingProductState,
        )
    }
}

/**
 * Shows the anchor card summary with a view button and a dispatch panel that asks the desktop to
 * create or revise the card. It is keyed per workspace, not per plan.
 */
@Composable
private fun AnchorCardSection(
    wsId: String,
    wsName: String,
    openAnnotation: (String) -> Unit,
    onView: () -> Unit
) {
    val sec: WritingJobKind = WritingJobKind.ANCHOR
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "锚点卡", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onView, contentPadding = PaddingValues(
                    horizontal = 8.dp, vertical = 0.dp
                )) { Text("查看 ›", fontSize = 12.sp) }
            }
            Text(
                "《${wsName}》的简介与底线：之后每一步规划、每一章写作都会把它放在最前面。" +
                    "电脑端读已完成的规划步骤写进「立项规划/锚点卡.md」；已有就在它的基础上修订。",
                color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, lineHeight = 17.sp
            )
        }
    }
    // Remembered once, so the same fallback-prompt lambda is passed on every recomposition.
    val fallbackPrompt = remember<suspend () -> String> {
        {
            "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：" +
                "「请把电脑端青羽 更新到最新版本后，再从手机生成锚点卡」。"
        }
    }
    // Ignores its argument and always builds the anchor job spec.
    val specFor = remember<(String) -> WritingJobSpec> { { WritingJobSpec.Anchor } }
    // The job key has no plan or step in it, so every plan in a workspace shares one anchor job.
    DispatchPanel(
        wsId = wsId,
        jobKey = "$wsId:ANCHOR",
        kind = sec,
        bookTitle = wsName,
        jobTitle = "生成 / 修订锚点卡",
        enabled = true,
        buttonLabel = "交给电脑端生成 / 修订锚点卡",
        buildPrompt = fallbackPrompt,
        buildJob = specFor,
        openAnnotation = openAnnotation
    )
}

/** Lands the adopted opening as chapter 1 and shows the result as the landing message. */
private suspend fun nineStepPanelAdoptBlock(
    wsId: String,
    p: PlanView,
    landingMessageState: MutableState<String?>,
    adoptingState: MutableState<Boolean>,
) {
    // Lands p.opening, the opening stored in the plan. The landing message shows either
    // landMobileOpening's result or the error text.
    landingMessageState.landingMessage(
        try {
            landMobileOpening(wsId, p.baseId, p.opening)
        } catch (e: Exception) {
            "未能写入正文：${friendlyError(e)}。产物仍保留在规划中，可重试。"
        },
    )
    // Cleared whether landing succeeded or threw, matching the set in landAdoptedOpening.
    adoptingState.adopting(false)
}

/** The step's job [id] finished on the desktop: read its product file without overwriting an edited one. */
private fun nineStepPanelSelectBlock(
    id: String,
    productErrorState: MutableState<String?>,
    cur: PlanStep,
    p: PlanView,
    scope: CoroutineScope,
    wsId: String,
    readingState: MutableState<Boolean>,
    planState: MutableState<PlanView?>,
    productState: MutableState<String?>,
    editingProductState: MutableState<Boolean>,
) {
    // automatic = true keeps an existing or edited product in place and reports that a result is
    // ready instead.
    readProduct(cur, p, scope, wsId, readingState, productErrorState, planState, productState, editingProductState, automatic = true)
}
