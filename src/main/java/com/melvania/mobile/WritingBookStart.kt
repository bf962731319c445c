/*
 * Compose UI for a book's writing home: a row of section tabs, a "start here" row, a bottom-sheet
 * form that creates a chapter, and a catalog of chapters listed newest first. The plain helpers
 * build a new chapter's location. chapterWriteDir picks the folder from the profile settings and
 * existing chapter paths, chapterDraftPath joins it with a cleaned, zero-padded file name, and
 * newChapterText builds the first Markdown lines. NewChapterSheet combines these, checks the
 * chapter number and host state, and passes path and text to onCreated. Every user action leaves
 * through callbacks supplied by the caller.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// 二级 tab:紧凑(字号小 + 竖排行距),整行撑满屏宽
@Composable
fun BookSectionTabs(selected: BookSection, onSelect: (BookSection) -> Unit) {
    // The tab row and the divider below it are stacked in one column.
    Column {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // There is one tab per BookSection entry, in declaration order. weight(1f) splits the
            // full width evenly, whatever the label length.
            BookSection.values().forEach { t ->
                val on = t == selected
                Column(
                    Modifier
                        .weight(1f)
                        .selectable(selected = on, role = Role.Tab, onClick = { onSelect(t) })
                        .padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        t.label,
                        fontSize = 14.5.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                        color = if (on) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary
                    )
                    Spacer(Modifier.height(7.dp))
                    // The underline is laid out for every tab and is only transparent when
                    // unselected, so all tabs keep the same height and the labels never shift on
                    // selection.
                    Box(
                        Modifier
                            .width(30.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (on) MelvaNiaTheme.primary else Color.Transparent)
                    )
                }
            }
        }
        HorizontalDivider(color = MelvaNiaTheme.borderGlass)
    }
}

// 新建章节的文件名清洗:路径危险字符 / 换行 → `_`,空白折叠,去首尾空白,截 40
fun safeChapterTitle(s: String): String =
    s.replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(40)

/** 三位补零（001、002…）。 */
fun pad3(n: Int): String = "%03d".format(n)

// 新章文件路径:<正文目录>/第NNN章_标题.md;不带标题时为「第NNN章.md」
internal fun chapterDraftPath(dir: String, chapter: Int, title: String): String {
    // The title is cleaned before use, so the file name cannot contain path separators. A title
    // that cleans to empty drops the "_title" suffix entirely.
    val safe = safeChapterTitle(title)
    // Example: chapter 7 with title " 雨夜 " gives 第007章_雨夜.md. pad3 only pads, so chapter 1234
    // gives 第1234章.
    val name = "第" + pad3(chapter) + "章" + (if (safe.isNotEmpty()) "_$safe" else "") + ".md"
    // Trailing slashes on dir are removed, so "正文/" and "正文" give the same path. An empty dir puts
    // the file at the root with no leading slash.
    return if (dir.isEmpty()) name else dir.trimEnd('/') + "/" + name
}

// 新章该落的目录:writeDir 优先;否则最近一章所在目录(在正文目录内时);
//   再否则 manuscriptDir → 宿主推断 → 「正文」
internal fun chapterWriteDir(profile: JSONObject?, chapters: Collection<ChapterFile>): String {
    // Returns null when the profile, its settings object or the key is missing, or when the value
    // is JSON null. Otherwise it returns the string, which may be empty.
    fun s(k: String) = profile?.optJSONObject("settings")?.takeIf { !it.isNull(k) }?.optString(k)
    // An empty writeDir counts as unset and falls through to the later rules.
    s("writeDir")?.takeIf { it.isNotEmpty() }?.let { return it } // 用户明确指定:不管有无章节都用
    val sorted = chapters.sortedBy { it.ch } // 按章号升序,lastOrNull = 最近一章
    val pinned = s("manuscriptDir") // 用户钉定 > 宿主推断(作目录一致性校验)
    // Without a pinned folder, inference works from each chapter's parent folder. A chapter with
    // no slash in its path contributes "" (the root).
    val inferred = pinned ?: ChapterInference.pickManuscriptDir(sorted.map { it.path.substringBeforeLast('/', "") })
    // 已有章节且在目录内:新章紧跟在最近一章后面(第051章→第052章落同一卷)
    // 空串目录视为项目根,最近一章的目录都可用
    sorted.lastOrNull()?.path?.substringBeforeLast('/', "")?.let { ld ->
        if (inferred.isEmpty() || ld == inferred || ld.startsWith("$inferred/")) return ld
    }
    // This is reached when there are no chapters or the latest chapter lies outside the inferred
    // folder. Example: with manuscriptDir "正文" and the latest chapter at "草稿/第009章.md", the result
    // is "正文". With the latest chapter at "正文/卷二/…", the earlier return gives "正文/卷二".
    return inferred.ifEmpty { pinned ?: "" }.ifEmpty { "正文" }
}

// 新章骨架:标题行 + 空行
fun newChapterText(chapter: Int, title: String): String {
    // The heading uses the unpadded number, unlike the file name: chapter 7 with "雨夜" gives "# 第7章
    // 雨夜" followed by a blank line.
    val t = title.trim()
    return "# 第" + chapter + "章" + (if (t.isEmpty()) "" else " " + t) + "\n\n"
}

// 开始框:继续写作 / 新建章节;云端模式的章在云端写作页
@Composable
fun StartHereRow(
    state: WritingBookState?,
    loading: Boolean,
    cloud: Boolean,
    hostOnline: Boolean,
    onContinue: (ChapterFile) -> Unit,
    onNewChapter: () -> Unit,
    onOpenCloudWriter: () -> Unit
) {
    // Picks the chapter with the highest number. It is null when state is null or the book has no
    // chapters, and that null drives the card texts and actions below.
    val latest = state?.chapterFiles?.values?.maxByOrNull { it.ch }
    // This is the subtitle for both cards while state is missing: a loading message during a load,
    // otherwise a prompt to refresh.
    val fallbackPending = if (loading) "读取中…" else "读不到章节，请点刷新"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("从这里开始", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // In cloud mode this card always opens the cloud writer. Locally it opens the latest
            // chapter, or calls onNewChapter when there is none, so an empty book's first card
            // creates chapter one.
            StartCard(
                modifier = Modifier.weight(1f),
                title = if (!cloud && state != null && latest == null) "开始写第一章" else "继续写作",
                subtitle = when {
                    cloud -> "到云端写作页接着写"
                    state == null -> fallbackPending
                    latest == null -> "还没有正文，先新建第一章"
                    else -> "第 ${latest.ch} 章" +
                        (if (latest.title.isNotEmpty()) " · ${latest.title}" else "")
                },
                note = if (!cloud && state != null) when {
                    // The offline note is only informational. Enabled depends only on cloud and
                    // state, so the card stays clickable while the host is offline.
                    !hostOnline -> if (latest == null) "托管电脑离线：开机后才能新建" else "托管电脑离线：正文要等它开机才能打开"
                    latest == null -> null
                    // A blank updatedAt shows no note rather than a formatted empty time.
                    latest.updatedAt.isNotBlank() -> "更新于 " + fmtTime(latest.updatedAt)
                    else -> null
                } else null,
                icon = Icons.Filled.EditNote,
                tint = MelvaNiaTheme.primaryIndigo,
                enabled = cloud || state != null,
                onClick = {
                    if (cloud) onOpenCloudWriter()
                    else latest?.let(onContinue) ?: onNewChapter()
                }
            )
            // The second card is hidden only for a loaded local book with no chapters, because the
            // first card then already offers to create chapter one.
            if (cloud || state == null || latest != null) {
                StartCard(
                    modifier = Modifier.weight(1f),
                    title = "新建章节",
                    subtitle = when {
                        cloud -> "云空间的章节在云端写作页里建"
                        // The suggested number, currentChapter + 1, is the same default
                        // NewChapterSheet puts in its number field.
                        state == null -> fallbackPending
                        else -> "第 ${state.currentChapter + 1} 章，建在正文目录里"
                    },
                    note = if (!cloud && state != null && !hostOnline) "托管电脑离线：开机后才能建" else null,
                    icon = Icons.Filled.PostAdd,
                    tint = MelvaNiaTheme.emeraldInk,
                    enabled = cloud || state != null,
                    onClick = { if (cloud) onOpenCloudWriter() else onNewChapter() }
                )
            }
        }
    }
}

/**
 * One start card. fillMaxHeight works with the parent row's IntrinsicSize.Min height, so both
 * cards match the taller one. A disabled card is dimmed to 55% alpha and ignores clicks.
 */
@Composable
private fun StartCard(
    modifier: Modifier,
    title: String,
    subtitle: String,
    note: String?,
    icon: ImageVector,
    tint: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Fill and border are the card's tint at low alpha, so each card's colour follows its icon
    // tint.
    Surface(
        modifier = modifier.fillMaxHeight().alpha(if (enabled) 1f else 0.55f)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = tint.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.22f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, modifier = Modifier.size(26.dp), tint = tint)
                // The weighted spacer pushes the arrow icon to the right edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(16.dp), tint = tint)
            }
            Text(title, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
            Text(subtitle, fontSize = 11.5.sp, color = MelvaNiaTheme.textSecondary,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp)
            // The note line is composed only when a note exists, so cards without one are shorter
            // in content.
            note?.let {
                Text(it, fontSize = 10.5.sp, color = MelvaNiaTheme.textMuted, maxLines = 2, lineHeight = 14.sp)
            }
        }
    }
}

// 新建章节表单
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChapterSheet(
    wsId: String,
    bookTitle: String,
    spaceName: String,
    hostName: String?,
    hostOnline: Boolean,
    state: WritingBookState,
    profile: JSONObject?,
    onDismiss: () -> Unit,
    onCreated: (String, String) -> Unit
) {
    // The chapter number is kept as text so the field can be empty while editing. The plain
    // remember seeds it once and does not follow later changes to state while the sheet is open.
    var chText by remember { mutableStateOf((state.currentChapter + 1).toString()) }
    var title by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // ch is null for empty input or 0. The input filter keeps at most 5 digits, so toIntOrNull
    // cannot overflow.
    val ch = chText.toIntOrNull()?.takeIf { it > 0 }
    // The folder is recomputed only when state or profile changes, not on each keystroke.
    val dir = remember(state, profile) { chapterWriteDir(profile, state.chapterFiles.values) }
    val path = ch?.let { chapterDraftPath(dir, it, title) }
    // Looks up an existing chapter by number. A match blocks creation so an existing file is not
    // overwritten.
    val collision = ch?.let { state.chapterFiles[it] }
    // 禁用原因按优先级给:手机侧能提前定位的错优先于「离线」
    val disabledReason = when {
        // The order sets which single reason is shown. An empty number outranks a collision, which
        // outranks the host being offline.
        ch == null -> "章号要填 1 以上的数字"
        collision != null -> "第 $ch 章已经有了（${collision.path}），要改它请在「目录」里打开"
        !hostOnline -> "托管电脑「${hostName ?: "电脑"}」不在线：章节文件要经它写进文件夹，开机后再建"
        else -> null
    }

    // Dismiss requests are ignored while busy, so the sheet cannot close during a create.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = MelvaNiaTheme.surfaceDark
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)
                .imePadding().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("新建章节", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
            Text(
                "《$bookTitle》· 空间「$spaceName」" +
                    (hostName?.let { " · 托管在「$it」" } ?: ""),
                fontSize = 12.sp, color = MelvaNiaTheme.textSecondary
            )
            // Only digits survive, up to 5. For example, pasting "12a3" leaves "123".
            OutlinedTextField(
                value = chText,
                onValueChange = { v -> chText = v.filter(Char::isDigit).take(5) },
                label = { Text("章号（接着写用建议值）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            // Newlines become spaces and the text is capped at 40 characters, the same cap
            // safeChapterTitle applies. The counter shows the raw length before cleaning.
            OutlinedTextField(
                value = title,
                onValueChange = { s -> title = s.replace('\n', ' ').take(40) },
                label = { Text("标题（可空，会出现在文件名里）") },
                singleLine = true,
                supportingText = { Text("${title.length}/40") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            // 文件路径预览
            path?.let { p ->
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MelvaNiaTheme.surfaceCard
                ) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("将在托管电脑创建的文件", fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                            color = MelvaNiaTheme.textPrimary)
                        // With an empty dir, no folder line is shown and the preview is just the
                        // file name.
                        if (dir.isNotEmpty()) {
                            Text("$dir/", fontSize = 11.sp, color = MelvaNiaTheme.textMuted, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        // Removing the dir prefix and the leading slash leaves only the file name
                        // under the folder line.
                        Text(p.removePrefix(dir).trimStart('/'), fontSize = 12.sp, fontWeight = FontWeight.Medium,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            color = MelvaNiaTheme.textPrimary)
                    }
                }
            }
            disabledReason?.let {
                Text(it, fontSize = 12.sp, color = MelvaNiaTheme.amber, lineHeight = 17.sp)
            }
            error?.let {
                Text(it, fontSize = 12.sp, color = MelvaNiaTheme.rose, lineHeight = 17.sp)
            }
            Button(
                onClick = {
                    if (ch == null || path == null) return@Button
                    busy = true; error = null
                    scope.launch {
                        try {
                            // onCreated runs inside the launched coroutine. Any exception it
                            // throws becomes the red error text.
                            onCreated(path, newChapterText(ch, title))
                        } catch (e: Exception) {
                            // If an exception has no message, its toString is shown so the error
                            // line is never blank.
                            error = e.message ?: e.toString()
                        }
                        // Placed after the try/catch, so busy is cleared on both success and
                        // failure and the button is re-enabled.
                        busy = false
                    }
                },
                enabled = disabledReason == null && !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MelvaNiaTheme.primaryIndigo,
                    contentColor = Color.White)
            ) {
                // The spinner appears only while busy. The spacer is always laid out, so the label
                // keeps the same offset.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(if (busy) "创建并打开…" else "创建并打开")
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

// 书主页/开始框内目录区:按章号降序列前 CATALOG_MAX 章,余者引到「全部章节」
private const val CATALOG_MAX = 50

/**
 * Catalog block. Its header shows totals only when chapters exist, and the "全部章节" button is always
 * available.
 */
@Composable
fun BookCatalogSection(
    state: WritingBookState?,
    loading: Boolean,
    onOpenChapter: (ChapterFile) -> Unit,
    onOpenAll: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("目录", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                if (state != null && state.chapterFiles.isNotEmpty()) {
                    val total = state.chapterFiles.size
                    // The settled count comes from stats. Each row's settled marker instead checks
                    // membership in state.settled.
                    val settledN = state.stats.settled
                    // The character-count suffix is omitted when totalChars is 0 or below.
                    val w = state.totalChars.takeIf { it > 0 }?.let { " · 约 ${fmtChars(it)} 字" }
                    Text("共 $total 章 · 已结算 $settledN 章" + (w ?: ""),
                        fontSize = 11.5.sp, color = MelvaNiaTheme.textMuted)
                }
            }
            TextButton(onClick = onOpenAll, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                Text("全部章节", fontSize = 12.5.sp, color = MelvaNiaTheme.primary)
            }
        }
        when {
            // state == null separates a missing state from a loaded book with no chapters, which
            // gets its own hint below.
            state == null -> Text(
                if (loading) "读取中…" else "读不到这本书的章节，请点上面的「刷新」重试",
                fontSize = 12.5.sp, color = MelvaNiaTheme.textMuted)
            state.chapterFiles.isEmpty() -> Text(
                "没有识别到章节文件。章节文件名要形如「第001章_标题.md」，放在正文目录里；也可能是托管电脑还没有上报目录。",
                fontSize = 12.sp, color = MelvaNiaTheme.textSecondary, lineHeight = 17.sp)
            else -> {
                // Example: for chapters 1–73, rows show 73 down to 24, and the link below reports
                // 23 earlier chapters.
                val sorted = state.chapterFiles.values.sortedByDescending { it.ch }
                sorted.take(CATALOG_MAX).forEach { cf ->
                    ChapterRow(cf, cf.ch in state.settled) { onOpenChapter(cf) }
                }
                // The overflow link appears only when more than CATALOG_MAX chapters exist.
                if (sorted.size > CATALOG_MAX) {
                    TextButton(onClick = onOpenAll) {
                        Text("还有 ${sorted.size - CATALOG_MAX} 章更早的，在「全部章节」里看",
                            fontSize = 12.5.sp, color = MelvaNiaTheme.primary)
                    }
                }
            }
        }
    }
}
