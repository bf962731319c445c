/*
 * Loads and edits a per-book synopsis, stored either in a remote workspace through Api or in a
 * local book directory through MobileBooks. Reading prefers the author synopsis file, with its
 * saved header stripped. It falls back to the synopsis section of the anchor card, and the
 * returned BookSynopsis records whether the author file was found. The sheet loads once per
 * wsId/localBookId pair and lets the user edit a draft. Saving writes the author file with a fresh
 * header, and a remote save passes along the sha256 that was loaded.
 */
package com.melvania.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Relative path inside a book. It is split at the last slash for the remote listing and resolved
 * under the book directory for local reads.
 */
private const val AUTHOR_SYNOPSIS_PATH = "立项规划/作者简介.md"
private const val SYNOPSIS_ANCHOR_PATH = "立项规划/锚点卡.md"

// Strips the header block (title line, book name, record time) that the save action writes.
private fun parseAuthorSynopsis(raw: String): String =
    Regex("^# 作者简介（原文）\\r?\\n- 书名：[^\\r\\n]*\\r?\\n- 记录时间：[^\\r\\n]*(?:\\r?\\n(?:[ \\t]*\\r?\\n)?)?")
        .replace(raw, "")
        .trim()

/**
 * Keeps the text between the "## 简介" heading and the next line that starts a level-two heading.
 * For example, "## 简介\nabc\n## 大纲\nx" gives "abc". A null input or a missing heading gives ""
 * because substringAfter returns its empty fallback, and with no later heading the rest of the
 * text is kept.
 */
private fun synopsisFromAnchor(raw: String?): String =
    raw?.substringAfter("## 简介", "")
        ?.substringBefore("\n## ")
        ?.trim()
        ?: ""

/**
 * Lists the parent folder and looks for the author file by exact name, skipping "dir" entries. If
 * the file is found, its text and sha256 come back with exists set to true. Otherwise the anchor
 * card is read and the result is marked as not existing, with no hash passed.
 */
suspend fun readBookSynopsis(wsId: String): BookSynopsis = withContext(Dispatchers.IO) {
    val parent = AUTHOR_SYNOPSIS_PATH.substringBeforeLast('/')
    val name = AUTHOR_SYNOPSIS_PATH.substringAfterLast('/')
    val children = Api.children(wsId, parent, name)
    // optJSONObject yields null for entries that are not objects, so mapNotNull drops them.
    val node = (0 until children.length())
        .mapNotNull { children.optJSONObject(it) }
        .firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
    if (node != null) {
        val file = Api.fullText(node.optString("id"))
        return@withContext BookSynopsis(parseAuthorSynopsis(file.text), true, file.sha256)
    }
    val anchorRaw = readWorkspaceText(wsId, SYNOPSIS_ANCHOR_PATH)
    BookSynopsis(synopsisFromAnchor(anchorRaw), false)
}

/**
 * Local counterpart of readBookSynopsis, with the same order of files. The author file result
 * carries no version hash.
 */
suspend fun readLocalBookSynopsis(context: Context, bookId: String): BookSynopsis = withContext(Dispatchers.IO) {
    val root = MobileBooks.bookDir(MobileBooks.root(context), bookId)
    val authorFile = File(root, AUTHOR_SYNOPSIS_PATH)
    if (authorFile.isFile) {
        return@withContext BookSynopsis(parseAuthorSynopsis(authorFile.readText()), true)
    }
    val anchorRaw = File(root, SYNOPSIS_ANCHOR_PATH).takeIf { it.isFile }?.readText()
    BookSynopsis(synopsisFromAnchor(anchorRaw), false)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookSynopsisSheet(
    title: String,
    wsId: String? = null,
    localBookId: String? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on the book identifiers, so they reset when the sheet is pointed at
    // another book. The saving and error states are not keyed and carry over.
    var draft by remember(wsId, localBookId) { mutableStateOf("") }
    var loaded by remember(wsId, localBookId) { mutableStateOf<BookSynopsis?>(null) }
    var loading by remember(wsId, localBookId) { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A local book takes precedence over a workspace. If both ids are null, wsId!! throws inside
    // the try, the error is shown, and loaded stays null.
    LaunchedEffect(wsId, localBookId) {
        try {
            val result = localBookId?.let { readLocalBookSynopsis(context, it) } ?: readBookSynopsis(wsId!!)
            // A remote synopsis file must carry a version so the later save can be checked against it.
            if (localBookId == null && result.exists && result.sha256.isNullOrBlank()) {
                throw ApiException("SYNOPSIS_VERSION_MISSING", "无法读取简介文件版本，请重新打开后重试")
            }
            draft = result.text
            loaded = result
        } catch (e: Exception) { error = "读取简介失败：${e.friendlyError()}" }
        // Runs after success and after failure, so the placeholder never stays on loading.
        loading = false
    }
    // While a save is running, swiping or tapping outside does not close the sheet.
    ModalBottomSheet(
        onDismissRequest = { if (!saving) onDismiss() },
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = MelvaNiaTheme.surfaceDark
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("《$title》的简介", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MelvaNiaTheme.textPrimary)
            Text(
                if (localBookId != null) "简介只保存在这台手机，生成封面时会自动带入。"
                else "简介按本书保存，生成封面时会自动带入。一键成书可读取已保存的简介，要求 30–1000 字。",
                fontSize = 12.sp, color = MelvaNiaTheme.textSecondary
            )
            Text(
                "修改简介不会自动改动已有规划或锚点卡；如故事方向有变化，请一并检查规划。",
                fontSize = 12.sp, color = MelvaNiaTheme.textSecondary
            )
            // Editing is possible only after a successful load, because loaded is set only on that
            // path.
            OutlinedTextField(
                draft, { draft = it }, Modifier.fillMaxWidth(), label = { Text("简介") },
                placeholder = { Text(if (loading) "读取中…" else "200–600 字，写清题材气质、主角或核心人物…") },
                enabled = !loading && !saving && loaded != null, readOnly = false,
                maxLines = 12, minLines = 6
            )
            error?.let { Text(it, fontSize = 12.sp, color = MelvaNiaTheme.rose) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onDismiss, Modifier.weight(1f), enabled = !saving) { Text("取消") }
                Button(
                    {
                        // Takes a snapshot of the loaded result and ignores repeat taps while a
                        // save is in progress.
                        val current = loaded
                        if (current == null || saving) return@Button
                        saving = true; error = null
                        scope.launch {
                            try {
                                val today = LocalDate.now()
                                // The header lines must match the regex in parseAuthorSynopsis, or
                                // a reload would show them as synopsis text. LocalDate prints as
                                // yyyy-MM-dd, which fits the pattern's "rest of line" match.
                                val content = "# 作者简介（原文）\n- 书名：$title\n- 记录时间：$today\n\n${draft.trim()}\n"
                                withContext(Dispatchers.IO) {
                                    // The remote save sends the hash read at load time. When only
                                    // the anchor card existed, that hash is whatever the
                                    // anchor-based BookSynopsis carries.
                                    if (localBookId != null) MobileBooks.writeLocalFullText(context, localBookId, AUTHOR_SYNOPSIS_PATH, content)
                                    else if (wsId != null) Api.saveText(wsId, AUTHOR_SYNOPSIS_PATH, content, current.sha256)
                                }
                                Snack.show("已保存《$title》的简介")
                                onDismiss()
                            } catch (e: Exception) { error = "保存简介失败：${e.friendlyError()}" }
                            // Cleared after both outcomes so the buttons are enabled again after a
                            // failure.
                            saving = false
                        }
                    },
                    Modifier.weight(1f), enabled = !loading && !saving && loaded != null
                ) { Text(if (saving) "保存中…" else "保存简介") }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}
