/*
 * Builds the body of a bottom sheet that creates or edits one story hook, checks the input and
 * hands it to the caller's submit function. The class keeps no state of its own. Every field
 * value, the saving flag, the error message, the demo snapshot, the seed list and the picker flag
 * live in MutableState objects the caller passes in, so the caller controls their values between
 * openings. Calling the instance with a ColumnScope draws the form from top to bottom. A tap on
 * save runs checks in a fixed order, then launches onSubmit on the given scope with parsed chapter
 * numbers and a status string, and sets savingState around that call.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 伏笔记账面板(ModalBottomSheet)的主体内容:新记或编辑一条伏笔。
 */
internal class RecordHookBottomSheetContent(
    private val editing: Boolean,
    private val titleState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val plantedState: MutableState<String>,
    private val dueState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val priorityState: MutableIntState,
    private val readerQuestionState: MutableState<String>,
    private val plannedState: MutableState<Boolean>,
    private val currentChapter: Int,
    private val initial: StoryHookInfo?,
    private val scope: CoroutineScope,
    private val onSubmit: suspend (String, String, Int?, Int?, String, String, Int?, String?) -> Unit,
    private val onDismiss: () -> Unit,
    private val savingState: MutableState<Boolean>,
    private val templateValuesState: MutableState<List<Any>>,
    private val errorTextState: MutableState<String?>,
    private val hookSeedsState: MutableState<List<PlanPresetHookSeed>>,
    private val hookPickOpenState: MutableState<Boolean>,
) {
    /**
     * Draws the whole form and recomposes whenever any of the passed-in states change; reading
     * values through the shared states keeps this UI and the caller in sync without callbacks for
     * each field.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            // Padding for the keyboard insets plus vertical scrolling keeps the lower fields and
            // the save button reachable while the keyboard is open.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 6.dp)
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // 标题栏:标题 + 关闭
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the editing flag picks the heading; it is fixed for the life of this
                    // instance.
                    Text(
                        text = if (editing) "编辑伏笔" else "记一条伏笔",
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Disabled while savingState is true, so this button cannot dismiss the sheet
                    // in the middle of a submit.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp), enabled = !(savingState.value)) {
                        Icon(
                            Icons.Rounded.Close, contentDescription = "关闭",
                            tint = MelvaNiaTheme.textSecondary, modifier = Modifier.size(17.dp),
                        )
                    }
                }

                // 伏笔状态:立刻埋 / 开写先计划。只对「新记」显示。
                // 计划态:记完进开写计划,不计入已埋下的伏笔。
                if (!editing) {
                    // This section is drawn only for new entries; when editing, plannedState still
                    // decides the status string sent on save and the chapter label, but the user
                    // cannot change it here.
                    Text(
                        text = "伏笔状态",
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Switching back to immediate only clears the flag; a planted chapter
                        // wiped by the plan chip is not restored.
                        FilterChip(
                            selected = !(plannedState.value),
                            onClick = { plannedState.value = false },
                            label = { Text("立刻埋下") },
                        )
                        // Clearing the planted chapter here means a blank field later resolves to
                        // chapter 0 instead of currentChapter, because the save handler's fallback
                        // checks plannedState.
                        FilterChip(
                            selected = plannedState.value,
                            onClick = {
                                plannedState.value = true
                                plantedState.value = ""
                            },
                            label = { Text("开写先计划") },
                        )
                    }
                    // Shown only in plan mode to explain that the entry will not count as already
                    // planted.
                    if (plannedState.value) {
                        Text(
                            text = "保存后进入开写计划，不计入已埋下的伏笔。",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.5.sp,
                        )
                    }
                    // 空白且为计划态时一键填一条示范伏笔;填好后仍可改,不会直接保存。
                    if (plannedState.value &&
                        titleState.value.isBlank() &&
                        detailState.value.isBlank() &&
                        readerQuestionState.value.isBlank() &&
                        plantedState.value.isBlank() &&
                        dueState.value.isBlank()
                    ) {
                        // Fills every field with a demo hook and stores a seven-item snapshot in
                        // templateValuesState; the snapshot order (title, detail, planted, due,
                        // kind, question, priority) must match the preview list built on save, or
                        // the "demo cannot be saved" check stops matching. The button only appears
                        // while the five text fields are blank, so it disappears once the fill is
                        // done; kind and priority are not part of that visibility test.
                        TextButton(
                            onClick = {
                                titleState.value = "残卷的来历"
                                detailState.value = "第 3 章主角在废丹房捡到残卷，只露出半行字；第 80 章揭晓它是上古宗门的信物"
                                plantedState.value = "3"
                                dueState.value = "80"
                                kindState.value = "mystery"
                                priorityState.intValue = 1
                                readerQuestionState.value = "这块残卷到底是什么？谁留下的？"
                                templateValuesState.value = listOf(
                                    titleState.value,
                                    detailState.value,
                                    plantedState.value,
                                    dueState.value,
                                    kindState.value,
                                    readerQuestionState.value,
                                    priorityState.intValue,
                                )
                            },
                        ) { Text("用示范填出一条待埋伏笔") }
                    }
                }

                // 伏笔名
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "伏笔名",
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Typing in the name is the only edit that clears errorTextState; changes to
                    // other fields leave an old message on screen until the next save attempt.
                    OutlinedTextField(
                        value = titleState.value,
                        onValueChange = {
                            titleState.value = it
                            errorTextState.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("一句话") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MelvaNiaTheme.surfaceCard,
                            unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
                            focusedBorderColor = MelvaNiaTheme.primary,
                            unfocusedBorderColor = MelvaNiaTheme.borderGlass,
                        ),
                    )
                    // 有伏笔点子时,提供一键挑选入口。
                    if (hookSeedsState.value.isNotEmpty()) {
                        // The row gets a label with the seed count and a callback that only sets
                        // hookPickOpenState to true; whatever reads that flag does the actual
                        // picking and filling.
                        PresetPickRow(
                            "不知道埋什么？从 ${hookSeedsState.value.size} 条伏笔点子里挑一条（自动填好，随便改）",
                            { hookPickOpenState.value = true },
                        )
                    }
                }

                // 类型 + 优先级 chip
                Text(
                    text = "类型与优先级",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Horizontal scrolling lets all six kind chips sit on one line on narrow screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first value of each pair is the key stored in kindState and the second
                    // is the label shown; if kindState holds any other key, no chip appears
                    // selected, and that key is still submitted unchanged.
                    listOf(
                        "plot" to "剧情",
                        "mystery" to "谜团",
                        "promise" to "承诺",
                        "threat" to "威胁",
                        "relation" to "关系",
                        "item" to "物件",
                    ).forEach { (value, label) ->
                        FilterChip(
                            selected = kindState.value == value,
                            onClick = { kindState.value = value },
                            label = { Text(label, fontSize = 11.sp, maxLines = 1) },
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Priority is stored as 1 for high, 2 for medium and 3 for low; the demo fill
                    // uses 1.
                    listOf(
                        1 to "高",
                        2 to "中",
                        3 to "低",
                    ).forEach { (value, label) ->
                        FilterChip(
                            selected = priorityState.intValue == value,
                            onClick = { priorityState.intValue = value },
                            label = { Text(label, fontSize = 11.sp, maxLines = 1) },
                        )
                    }
                }

                // 读者疑问
                OutlinedTextField(
                    value = readerQuestionState.value,
                    onValueChange = { readerQuestionState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("例如：它为什么会拒绝主角？") },
                    label = { Text("读者最常追问") },
                    singleLine = true,
                )

                // 具体描述
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "具体描述",
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The field grows from three to five visible lines and scrolls internally
                    // after that.
                    OutlinedTextField(
                        value = detailState.value,
                        onValueChange = { detailState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("情节梗概") },
                        minLines = 3,
                        maxLines = 5,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MelvaNiaTheme.surfaceCard,
                            unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
                            focusedBorderColor = MelvaNiaTheme.primary,
                            unfocusedBorderColor = MelvaNiaTheme.borderGlass,
                        ),
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label reads as a planned chapter in plan mode and as an actual
                        // chapter otherwise; the stored value is the same field either way.
                        Text(
                            text = if (plannedState.value) "计划埋于第几章" else "埋于第几章",
                            color = MelvaNiaTheme.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The number keyboard is only a hint, so the text can still hold
                        // non-digits; parsing and range checks happen on save.
                        OutlinedTextField(
                            value = plantedState.value,
                            onValueChange = { plantedState.value = it },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MelvaNiaTheme.surfaceCard,
                                unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
                                focusedBorderColor = MelvaNiaTheme.primary,
                                unfocusedBorderColor = MelvaNiaTheme.borderGlass,
                            ),
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "计划回收章",
                            color = MelvaNiaTheme.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Optional field: blank text turns into a null due chapter on save, and
                        // any text that is not blank must parse into the allowed range.
                        OutlinedTextField(
                            value = dueState.value,
                            onValueChange = { dueState.value = it },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("可留空") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MelvaNiaTheme.surfaceCard,
                                unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
                                focusedBorderColor = MelvaNiaTheme.primary,
                                unfocusedBorderColor = MelvaNiaTheme.borderGlass,
                            ),
                        )
                    }
                }

                // Shows the single message held in errorTextState, set by the save checks or a
                // failed submit and cleared on title edits or a new submit.
                errorTextState.value?.let { message ->
                    Text(
                        text = message,
                        color = MelvaNiaTheme.rose,
                        fontSize = 12.sp,
                    )
                }

                // 保存按钮
                Spacer(Modifier.height(4.dp))
                // Clicks are ignored while savingState is true, which keeps a second tap from
                // launching a second submit before the first one finishes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF6366F1),
                                    Color(0xFF8B5CF6),
                                    Color(0xFFEC4899),
                                )
                            )
                        )
                        .clickable(enabled = !(savingState.value)) {
                            // Checks run in this order and each one stops the click at its first
                            // failure: blank name, unchanged demo, chapter range, then cleared
                            // chapters while editing.
                            if (titleState.value.isBlank()) {
                                errorTextState.value = "伏笔名不能为空"
                                return@clickable
                            }
                            // Built in the same order as the demo snapshot so the two lists can be
                            // compared with a plain equals check.
                            val preview = listOf(
                                titleState.value,
                                detailState.value,
                                plantedState.value,
                                dueState.value,
                                kindState.value,
                                readerQuestionState.value,
                                priorityState.intValue,
                            )
                            // List equality compares element by element, so changing any single
                            // field, even the priority, lets the save go through; if the snapshot
                            // list was never filled with seven items, the two lists cannot be
                            // equal.
                            if (templateValuesState.value == preview) {
                                errorTextState.value = "示例不会直接保存，请先改成自己的伏笔。"
                                return@clickable
                            }
                            // toIntOrNull returns null for blank or non-numeric text, for example
                            // "", "3a" or a number too large for an Int.
                            val pValue = plantedState.value.toIntOrNull()
                            // When the planted chapter does not parse, editing or plan mode falls
                            // back to 0 and a new immediate hook falls back to the current
                            // chapter. For example, a blank field with currentChapter 12 gives 12
                            // for a new immediate hook and 0 in plan mode. Non-blank text that
                            // fails to parse reaches this fallback too, but the range check below
                            // rejects it.
                            val pCh = pValue ?: if (editing || plannedState.value) 0 else currentChapter
                            val dValue = dueState.value.toIntOrNull()
                            // Blank fields pass this check, and any text that is not blank must
                            // parse and fall within 1..100000. For example, "0", "100001" and
                            // "abc" are all rejected, while "" and "80" pass.
                            if (plantedState.value.isNotBlank() && (pValue == null || pValue !in 1..100000) ||
                                dueState.value.isNotBlank() && (dValue == null || dValue !in 1..100000)
                            ) {
                                errorTextState.value = "章号请填写 1 到 100000 之间的数字，或留空"
                                return@clickable
                            }
                            // In edit mode, a chapter that was set before cannot be blanked. For
                            // example, initial.plantedChapter = 5 with the field cleared gives pCh
                            // 0 and this error, and initial.dueChapter = 80 with the due field
                            // cleared gives a null dValue and the same error. Entries that had no
                            // chapters may still be saved blank, and then 0 and null are sent.
                            if (editing && ((initial?.plantedChapter != null && pCh == 0) ||
                                    (initial?.dueChapter != null && dValue == null))
                            ) {
                                errorTextState.value = "已填写的章号暂时不能清空，请填写章号。"
                                return@clickable
                            }
                            // The flag is set before launching, so the button, the close icon and
                            // the label react at once, before the coroutine starts running.
                            savingState.value = true
                            errorTextState.value = null
                            // The text fields and kind are read again when the coroutine runs,
                            // while pCh and dValue were fixed at click time.
                            scope.launch {
                                runCatching {
                                    // The arguments are passed as name, detail, planted chapter,
                                    // due chapter, kind, reader question, priority and status; the
                                    // status is "planned" in plan mode and "open" otherwise.
                                    // Closing the sheet after success is left to onSubmit or the
                                    // caller.
                                    onSubmit(
                                        titleState.value,
                                        detailState.value,
                                        pCh,
                                        dValue,
                                        kindState.value,
                                        readerQuestionState.value,
                                        priorityState.intValue,
                                        if (plannedState.value) "planned" else "open",
                                    )
                                }.onFailure {
                                    // Any exception from onSubmit is turned into this generic
                                    // message, and the sheet stays open with its fields intact so
                                    // the user can retry.
                                    errorTextState.value = "保存失败，请稍后再试"
                                }
                                // Runs after both success and failure, re-enabling the save and
                                // close controls.
                                savingState.value = false
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The saving state takes priority, so the progress text shows in every mode;
                    // otherwise editing beats plan mode when the label is chosen.
                    Text(
                        text = when {
                            savingState.value -> "保存中…"
                            editing -> "保存"
                            plannedState.value -> "保存计划"
                            else -> "记入台账"
                        },
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Static footer hint under the button; bottom padding leaves room at the end of
                // the scrolling column.
                Text(
                    text = "只用一句话也行，之后可在台账里补充修改",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(0.dp, 0.dp, 0.dp, 16.dp),
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.5.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
