/*
 * Builds the Compose form for editing a book's profile: title, genre, planned chapter count, and
 * two writing toggles. EditBookSheet owns the form state, seeded from the profile JSON and reset
 * when the workspace id changes. It hands that state to BookProfileFields, which cleans raw input
 * before returning it through callbacks. GenreChips supplies the genre list, starting with a
 * cached or built-in list and replacing it after a background load. On save, the chapter text goes
 * through parseTargetChapters and everything is sent in one Api.putBookProfile call on the IO
 * dispatcher.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ============================================================================
//  Book profile edit (title / genre / target chapters)
// ============================================================================

const val DEFAULT_TARGET_CHAPTERS = 300

/** 内置题材预设 */
val BOOK_GENRES = listOf(
    "玄幻", "仙侠", "奇幻", "武侠", "都市", "系统", "科幻", "末世",
    "悬疑", "规则怪谈", "无限流", "历史", "言情", "古言", "种田",
    "快穿", "文娱", "脑洞", "同人", "其他"
)

/** 计划章数（0~9999）；无效返回 0（=不设） */
fun parseTargetChapters(text: String): Int {
    // Blank or non-numeric text, or a value too large for Int, returns 0, which means no target. A
    // parsed value is clamped, so "-5" gives 0 and "12000" gives 9999.
    val n = text.trim().toIntOrNull() ?: return 0
    return n.coerceIn(0, 9999)
}

/**
 * Strips everything except digits and keeps at most four characters, so "12a345" becomes "1234".
 * That keeps the chapters field within what parseTargetChapters accepts without clamping.
 */
private fun digitsOnly(s: String) = s.filter { it.isDigit() }.take(4)

/**
 * Shared colours for both outlined fields, so the title and chapters fields match in every focus
 * state.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MelvaNiaTheme.textPrimary,
    unfocusedTextColor = MelvaNiaTheme.textPrimary,
    focusedContainerColor = MelvaNiaTheme.surfaceCard,
    unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
    focusedBorderColor = MelvaNiaTheme.primary,
    unfocusedBorderColor = MelvaNiaTheme.borderGlass
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GenreChips(selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // 先用已缓存的题材表，没有就用内置预设；再在后台加载题材表
    var genres by remember { mutableStateOf(PlanPresetRepo.snapshot()?.genreNames ?: BOOK_GENRES) }
    // Keyed on Unit, so the load runs once while the chips stay in composition. If ensure()
    // returns null, the list shown from the snapshot or the presets is kept.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { PlanPresetRepo.ensure() }?.let { genres = it.genreNames }
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A selected value that is not in the current list still renders, but no chip appears
        // highlighted.
        genres.forEach { g ->
            val on = g == selected
            Surface(
                shape = RoundedCornerShape(50),
                color = if (on) MelvaNiaTheme.primary.copy(alpha = 0.12f) else MelvaNiaTheme.surfaceCard,
                border = BorderStroke(1.dp, if (on) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass),
                modifier = Modifier.clickable(enabled = enabled) { onSelect(if (on) "" else g) }
            ) {
                Text(
                    text = if (on) "✓ $g" else g,
                    color = if (on) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                )
            }
        }
    }
}

/**
 * 书名 + 题材 chips + 计划章数，表单状态由调用方持有。
 * [titlePlaceholder] 非 null 时作为书名占位显示。
 */
@Composable
fun BookProfileFields(
    title: String, onTitle: (String) -> Unit, titleLabel: String,
    titlePlaceholder: String?,
    genre: String, onGenre: (String) -> Unit,
    chapters: String, onChapters: (String) -> Unit, chaptersHint: String,
    enabled: Boolean
) {
    // Holds no state of its own, so every edit goes back to the caller and returns as new
    // parameters.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = title, onValueChange = { onTitle(it.take(60)) }, enabled = enabled,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(titleLabel) },
            placeholder = titlePlaceholder?.let { { Text(it, color = MelvaNiaTheme.textMuted) } },
            colors = fieldColors()
        )
        Text("题材（可不选）", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold)
        GenreChips(genre, enabled, onGenre)
        OutlinedTextField(
            value = chapters, onValueChange = { onChapters(digitsOnly(it)) }, enabled = enabled,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("计划章数") },
            supportingText = { Text(chaptersHint, color = MelvaNiaTheme.textMuted, fontSize = 11.sp) },
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
            colors = fieldColors()
        )
    }
}

/**
 * 编辑工作空间的书档案：书名 / 题材 / 计划章数，
 * 以及正文文笔 Skill、修订去 AI 味两个开关。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditBookSheet(
    ws: JSONObject,
    profile: JSONObject?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onShowToast: (String) -> Unit
) {
    // optString gives an empty string when a key is missing, so a workspace without an id or name
    // still renders.
    val wsId = ws.optString("id")
    val spaceName = ws.optString("name")
    // Keyed on wsId, so opening the sheet for a different workspace reseeds the fields from that
    // profile instead of keeping earlier edits.
    var title by remember(wsId) { mutableStateOf(profile?.optString("title")?.trim().orEmpty()) }
    var genre by remember(wsId) { mutableStateOf(profile?.optString("genre")?.trim().orEmpty()) }
    // A missing, null, zero or negative targetChapters leaves the field empty. For example, 300
    // becomes "300" and 0 becomes "".
    var chapters by remember(wsId) {
        mutableStateOf(
            profile?.takeIf { it.has("targetChapters") && !it.isNull("targetChapters") }
                ?.optInt("targetChapters")?.takeIf { it > 0 }?.toString() ?: ""
        )
    }
    // Prose is treated as on unless the settings say exactly "off", so a missing profile or
    // setting counts as on.
    var proseOn by remember(wsId) {
        mutableStateOf(profile?.optJSONObject("settings")?.optString("proseSkill") != "off")
    }
    // Deslop is the reverse: it is on only when the setting is exactly "on".
    var deslopOn by remember(wsId) {
        mutableStateOf(profile?.optJSONObject("settings")?.optString("deslop") == "on")
    }
    // Not keyed on wsId: busy guards the save in progress, and error holds the last failure
    // message.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Follows live edits. A blank or whitespace-only title falls back to the space name in the
    // header and toast.
    val shownTitle = title.trim().ifEmpty { spaceName }

    // Swiping or tapping outside is ignored while a save is running, so the request cannot be
    // orphaned mid-flight.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = MelvaNiaTheme.surfaceDark,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("编辑《$shownTitle》", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp,
                fontWeight = FontWeight.Bold)
            Text("空间「$spaceName」 · 书名 / 题材 / 计划章数 / 正文文笔。和电脑端「编辑书」是同一份档案，改完两边都按这份；正文目录、文风这些在电脑端设，这里不动。",
                color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
            BookProfileFields(
                title = title, onTitle = { title = it }, titleLabel = "书名（留空 = 用空间名）",
                titlePlaceholder = spaceName,
                genre = genre, onGenre = { genre = it },
                chapters = chapters, onChapters = { chapters = it },
                chaptersHint = "进度条的分母；留空 = 不设",
                enabled = !busy
            )
            // The whole row toggles the switch, and it is disabled together with the switch while
            // busy.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { proseOn = !proseOn }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("正文文笔 Skill：写正文和修订时自动带上「活人感写作」", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                    Text("关掉 = 这本书不用；打开 = 跟默认", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                }
                Switch(checked = proseOn, onCheckedChange = { proseOn = it }, enabled = !busy)
            }
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { deslopOn = !deslopOn }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("修订去 AI 味：修订轮自动带上「去油」＋「五律」", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                    Text("打开 = 逐章 / 按批连写的修订轮带上两份方法；关掉 = 不带", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                }
                Switch(checked = deslopOn, onCheckedChange = { deslopOn = it }, enabled = !busy)
            }
            // Only appears after a failed save. Each new save attempt clears it.
            error?.let { Text("保存失败：$it", color = MelvaNiaTheme.rose, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.weight(1f)) { Text("取消") }
                Button(
                    onClick = {
                        if (busy) return@Button
                        busy = true; error = null
                        scope.launch {
                            try {
                                val applied = withContext(Dispatchers.IO) {
                                    // Chapter text is parsed here, so an empty field is sent as 0.
                                    // The prose flag is inverted because the call takes proseOff.
                                    Api.putBookProfile(
                                        wsId, null, profile, title, genre, parseTargetChapters(chapters),
                                        proseOff = !proseOn, deslopOn = deslopOn
                                    )
                                }
                                // 只有明确返回 applied = false 才算没保存
                                val appliedFlag = !applied.has("applied") || applied.optBoolean("applied")
                                // Both outcomes count as finished: the toast differs, but onSaved
                                // and onDismiss run either way.
                                onShowToast(
                                    if (appliedFlag) "已保存《$shownTitle》的书档案，电脑端同步后生效"
                                    else "没有保存：这本书的档案在别的设备上改得更晚，已按那边的为准，请看一下再改"
                                )
                                onSaved(); onDismiss()
                            } catch (e: Exception) { error = friendlyError(e) }
                            // Runs after both success and failure, re-enabling the form when the
                            // sheet is still showing.
                            busy = false
                        }
                    },
                    enabled = !busy, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary)
                ) { Text(if (busy) "保存中…" else "保存", fontWeight = FontWeight.Bold) }
            }
            // Leaves room at the bottom so the buttons are not flush with the sheet edge when
            // scrolled.
            Spacer(Modifier.height(20.dp))
        }
    }
}
