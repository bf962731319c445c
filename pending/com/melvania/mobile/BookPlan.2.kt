package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import org.json.JSONObject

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
    val plan = remember(wsId) { mutableStateOf<PlanView?>(null) }
    val loading = remember(wsId) { mutableStateOf(true) }
    val starting = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val product = remember { mutableStateOf<String?>(null) }
    val productError = remember { mutableStateOf<String?>(null) }
    val reading = remember { mutableStateOf(false) }
    val adopting = remember { mutableStateOf(false) }
    val title = rememberSaveable(wsId, seedTitle, seedHint) { mutableStateOf(seedTitle) }
    val hint = rememberSaveable(wsId, seedTitle, seedHint) { mutableStateOf(seedHint) }
    val hintStep = rememberSaveable(wsId, seedTitle, seedHint) { mutableStateOf("") }
    val editingProduct = remember { mutableStateOf(false) }
    // Status message shown under the planning list.
    val landingMessage = remember(wsId) { mutableStateOf<String?>(null) }
    val anchorSheet = remember { mutableStateOf(false) }
    // Whether the book-context dialog is open.
    val showContext = remember { mutableStateOf(false) }
    // Key of the step whose review dialog is open.
    val reviewStep = remember { mutableStateOf<String?>(null) }
    val reviewAssist = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<PlanConfirmation?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    LaunchedEffect(wsId, refreshTick) {
        load(scope, loading, loadError, wsId, plan, product, productError, editingProduct, starting, false)
    }

    // Seed the title and reset the hint when the plan moves to another step.
    val p = plan.value
    val cur = p?.current
    LaunchedEffect(p?.id, p?.step) {
        if (p == null) return@LaunchedEffect
        if (title.value.isBlank()) title.value = p.title.ifBlank { wsName }
        val stepKey = "${p.id}:${p.step}"
        if (hintStep.value.isNotEmpty() && hintStep.value != stepKey) hint.value = ""
        hintStep.value = stepKey
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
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
            for (warning in p.contextWarnings) {
                Text(warning, color = MelvaNiaTheme.amber, fontSize = 12.sp)
            }
            OutlinedButton(
                onClick = { showContext.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("本书资料与讨论结论") }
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
                    if (p.step > 0 && !p.done) {
                        Text("点击已走过的步骤可回退重做", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    }
                }
            }
            if (!p.done && cur != null) {
                val resultPath = planResultPath(cur)
                Text(
                    "第 ${cur.index + 1} 步 · ${cur.title}",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("书名") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = hint.value,
                    onValueChange = { hint.value = it.take(600) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("本步补充要求（可选）") },
                    maxLines = 5,
                    minLines = 2,
                )
                DispatchPanel(
                    wsId = wsId,
                    jobKey = "$wsId:PLAN:${p.id}:${cur.key}",
                    kind = WritingJobKind.PLAN_STEP,
                    wsName = wsName,
                    jobTitle = "九步规划 · 第 ${cur.index + 1} 步「${cur.title}」",
                    compact = true,
                    sendLabel = "下发给电脑端生成本步",
                    // Older desktop clients only understand plain prompts.
                    buildPrompt = { "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后重新生成规划。" },
                    buildSpec = {
                        WritingJobSpec.PlanStepInput(p.id, cur.key, title.value.trim(), hint.value.trim())
                    },
                    openAnnotation = openAnnotation,
                    onResult = { result ->
                        applyDispatchResult(scope, productError, cur, p, wsId, reading, plan, product, editingProduct, result)
                    },
                )
                productError.value?.let {
                    Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp, lineHeight = 17.sp)
                }
                val text = product.value
                if (text != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = MelvaNiaTheme.surfaceDark,
                        border = BorderStroke(1.dp, MelvaNiaTheme.emerald),
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (editingProduct.value) {
                                OutlinedTextField(
                                    value = text,
                                    onValueChange = { product.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    minLines = 6,
                                )
                            } else {
                                Text(text, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }) { Text("复制") }
                                TextButton(onClick = { editingProduct.value = !editingProduct.value }) {
                                    Text(if (editingProduct.value) "完成编辑" else "编辑")
                                }
                            }
                        }
                    }
                } else {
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
                    TextButton(onClick = {
                        product.value = ""
                        editingProduct.value = true
                    }) { Text("手动填写") }
                }
                TextButton(
                    onClick = { confirm.value = PlanConfirmation.Skip },
                    enabled = !adopting.value,
                ) { Text("跳过本步") }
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
                if (p.opening.isNotBlank()) {
                    TextButton(
                        onClick = { writeOpening(scope, adopting, wsId, p, landingMessage) },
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

    reviewStep.value?.let { rs ->
        BookPlanningReviewDialog(
            wsId = wsId,
            wsName = wsName,
            openAnnotation = openAnnotation,
            onOpenEditor = { chapter: ChapterFile -> openEditor(chapter.nodeId, chapter.path) },
            selected = rs,
            assist = reviewAssist.value,
            onLoad = {
                load(scope, loading, loadError, wsId, plan, product, productError, editingProduct, starting, false)
            },
            onDismiss = { reviewStep.value = null },
        )
    }

    if (anchorSheet.value) {
        WorkspaceFileSheet(
            wsId = wsId,
            path = "立项规划/锚点卡.md",
            openEditor = openEditor,
            onDismiss = { anchorSheet.value = false },
        )
    }
    plan.value?.let { pNow ->
        if (showContext.value) {
            PlanContextDialog(
                wsId = wsId,
                id = pNow.id,
                onDismiss = { showContext.value = false },
                onSaved = { from: JSONObject ->
                    plan.value = parsePlanView(from)
                    showContext.value = false
                    Snack.show("本书资料与讨论结论已保存")
                },
            )
        }
    }

    confirm.value?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    changePlan(
                        p, scope, adopting, cur, product, wsId, title, plan, productError,
                        editingProduct, landingMessage, hint, wsName, action,
                    )
                }) {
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
                    PlanConfirmation.Restart -> "当前进度会保留在旧记录里。本步未保存的内容会丢失。"
                    is PlanConfirmation.Rewind -> "已产出的设定条目不会删除，重做会覆盖同名条目。本步未保存的内容会丢失。"
                    PlanConfirmation.Skip -> "本步未保存的内容不会写入设定集。"
                })
            },
        )
    }
}
