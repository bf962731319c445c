/*
 * Imports an agent skill from a single picked file or a picked directory tree through the Storage
 * Access Framework, turning it into a JSON pack. readMobileSkill reads the main SKILL.md text with
 * skillText, then parseMobileSkill splits off YAML-style front matter and pulls fields with
 * parseMobileSkillField. In tree mode it also walks a root "references" folder through
 * skillChildren. SkillImportMobile holds the dialog state that the pickers fill and hands it, with
 * the resolver and a coroutine scope, to SkillImportMobileContent.
 */
package com.melvania.mobile

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

private fun skillChildren(resolver: ContentResolver, tree: Uri, id: String): List<SkillDocument> {
  val proj = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
  val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id)
  // Returning inside use exits the function with the sorted list, so the throw below runs only
  // when the query returns null. Entries with a null name or a leading dot are dropped.
  resolver.query(uri, proj, null, null, null)?.use { cursor ->
    val out = mutableListOf<SkillDocument>()
    while (cursor.moveToNext()) {
      val name = cursor.getString(1) ?: continue
      if (name.startsWith(".")) continue
      out.add(SkillDocument(cursor.getString(0), name, cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR))
    }
    return out.sortedBy { it.name }
  }
  throw IllegalStateException("无法读取所选目录")
}
private fun skillText(resolver: ContentResolver, uri: Uri, encoding: String, max: Int): String {
  val bytes = resolver.openInputStream(uri)?.use { input ->
    val buf = ByteArrayOutputStream(); val chunk = ByteArray(8 * 1024)
    // The limit counts raw bytes before decoding. A chunk that would push the total past max
    // aborts the whole read; it is not truncated.
    while (true) { val n = input.read(chunk); if (n < 0) break; if (buf.size() + n > max) throw IllegalStateException("文件过大"); buf.write(chunk, 0, n) }
    buf.toByteArray()
  } ?: throw IllegalStateException("无法读取所选文件")
  // REPORT makes bytes that are invalid in the chosen encoding throw instead of becoming
  // replacement characters. Stripping the BOM and CRLF here lets the front-matter regex match only
  // "\n".
  return Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF").replace("\r\n", "\n")
}
private fun parseMobileSkill(raw: String, fallback: String): JSONObject {
  // Front matter must start at the very first character; otherwise meta stays empty and the whole
  // text is the body.
  val front = Regex("^---\\n([\\s\\S]*?)\\n---\\n?").find(raw)
  val meta = front?.groupValues?.get(1) ?: ""
  val body = (if (front == null) raw else raw.substring(front.range.last + 1)).trim()
  if (body.isBlank()) throw IllegalStateException("SKILL.md 没有正文")
  // The limit is on the trimmed body's character count, 32 * 1024 = 32768.
  if (body.length > 32 * 1024) throw IllegalStateException("正文超过 32768 字符，请拆成正文和 references")
  val key = parseMobileSkillField(meta, "name").ifBlank { fallback }
  // The title is the first level-one heading in the body, and falls back to the skill key.
  val title = Regex("(?m)^#\\s+(.+)$").find(body)?.groupValues?.get(1)?.trim().orEmpty().ifBlank { key }
  return JSONObject().put("skillKey", key).put("name", title).put("description", parseMobileSkillField(meta, "description")).put("body", body)
}
private fun parseMobileSkillField(meta: String, key: String): String {
  // The key is put into the pattern unescaped and matched at any line start, so the first such
  // line in the front matter wins.
  val match = Regex("(?m)^" + key + ":[ \\t]*(.*)$").find(meta) ?: return ""
  var value = match.groupValues[1].trim()
  // YAML block scalar: join the following indented or blank lines
  if (value in listOf(">", "|", ">-", "|-")) {
    val tail = meta.substring(match.range.last + 1).trimStart('\n')
    // isBlank is checked first, so first() never sees an empty line. For "description: >" followed
    // by "  a" and "  b", value becomes "a b".
    val block = tail.lines().takeWhile { it.isBlank() || it.first().isWhitespace() }
    value = block.joinToString(" ") { it.trim() }.trim()
  }
  // One quote is removed at each end independently, so the two quote characters need not match.
  return value.removePrefix("\"").removePrefix("'").removeSuffix("\"").removeSuffix("'")
}
internal fun readMobileSkill(resolver: ContentResolver, selected: Uri, tree: Boolean, name: String, encoding: String): MobileSkillPack {
  var file = selected
  var refs = JSONArray(); var skipped = 0; var bytes = 0
  val root = if (tree) skillChildren(resolver, selected, DocumentsContract.getTreeDocumentId(selected)) else emptyList()
  if (tree) {
    file = root.firstOrNull { !it.directory && it.name.equals("SKILL.md", true) }?.let { DocumentsContract.buildDocumentUriUsingTree(selected, it.id) }
      ?: throw IllegalStateException("所选目录没有 SKILL.md")
  }
  // In file mode the extension is dropped, so "SKILL.md" gives "SKILL". A directory name is used
  // as is.
  val fallback = if (tree) name else name.substringBeforeLast('.', name)
  val pack = parseMobileSkill(skillText(resolver, file, encoding, 1024 * 1024), fallback.ifBlank { "skill" })
  fun walk(id: String, prefix: String) {
    for (item in skillChildren(resolver, selected, id)) {
      val path = "$prefix/${item.name}"
      // Subfolders recurse with the path extended, for example "references/sub/a.md". Files with
      // other extensions count as skipped.
      if (item.directory) walk(item.id, path) else if (Regex("\\.(md|markdown|txt|json|csv)$", RegexOption.IGNORE_CASE).containsMatchIn(item.name)) {
        try {
          val content = skillText(resolver, DocumentsContract.buildDocumentUriUsingTree(selected, item.id), encoding, 512 * 1024)
          // Despite the name, bytes sums decoded character counts. A file that would pass
          // 1,000,000 is skipped, but later smaller files can still fit.
          if (bytes + content.length > 1_000_000) { skipped += 1; continue }
          bytes += content.length; refs.put(JSONObject().put("path", path).put("content", content))
        } catch (error: Exception) { skipped += 1 }
      } else skipped += 1
    }
  }
  // Only a root folder named exactly "references" (case-sensitive) is walked. A single-file import
  // never has references.
  root.firstOrNull { it.directory && it.name == "references" }?.let { walk(it.id, "references") }
  return MobileSkillPack(pack.put("references", refs), pack.getString("name"), refs.length(), skipped)
}
private fun skillSelectedName(resolver: ContentResolver, uri: Uri, tree: Boolean): String =
  resolver.query(if (tree) DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)) else uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    ?.use { if (it.moveToFirst()) it.getString(0) else null }.orEmpty()
@Composable fun SkillImportMobile(onClose: () -> Unit, onImported: () -> Unit) {
  val resolver = LocalContext.current.contentResolver
  val scope = rememberCoroutineScope()
  val selected = remember { mutableStateOf<Uri?>(null) }
  val directory = remember { mutableStateOf(false) }
  val name = remember { mutableStateOf("") }
  val encoding = remember { mutableStateOf("UTF-8") }
  val encodingOpen = remember { mutableStateOf(false) }
  val busy = remember { mutableStateOf(false) }
  val message = remember { mutableStateOf<String?>(null) }
  // A new pick resets the directory flag and name and clears any earlier message. A cancelled pick
  // returns null and changes nothing.
  val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let { selected.value = it; directory.value = false; name.value = skillSelectedName(resolver, it, false); message.value = null } }
  val dirPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let { selected.value = it; directory.value = true; name.value = skillSelectedName(resolver, it, true); message.value = null } }
  // Dismissing is ignored while busy, so the dialog cannot close during an import.
  Dialog(onDismissRequest = { if (!busy.value) onClose() }) {
    Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
      SkillImportMobileContent(filePicker, dirPicker, busy, selected, name, directory, encodingOpen, encoding, message, onClose, scope, resolver, onImported)()
    }
  }
}

/** The form's fixed button labels. */
internal object SkillImportButtonLabels {
  val chooseFileLabel: @Composable RowScope.() -> Unit = { Text("选择文件") }
  val chooseFolderLabel: @Composable RowScope.() -> Unit = { Text("选择目录") }
  val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
  val importLabel: @Composable RowScope.() -> Unit = { Text("导入") }
}

internal fun SkillImportEncodingLabel(encoding: MutableState<String>): @Composable RowScope.() -> Unit = { Text("编码：${encoding.value}") }

internal fun SkillImportEncodingMenu(encoding: MutableState<String>, open: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
  listOf("UTF-8", "GB18030").forEach { item ->
    DropdownMenuItem(text = { Text(item) }, onClick = { encoding.value = item; open.value = false })
  }
}

/** Reads the picked file or folder off the main thread, sends the pack and reports the result in message. */
internal suspend fun importSkill(
  onImported: () -> Unit,
  directory: MutableState<Boolean>,
  name: MutableState<String>,
  resolver: ContentResolver,
  uri: Uri,
  encoding: MutableState<String>,
  message: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  try {
    val pack = io { readMobileSkill(resolver, uri, directory.value, name.value, encoding.value) }
    io { Api.importSkill(pack.payload) }
    message.value = "已导入 Skill「${pack.name}」" + (if (pack.references > 0) " · ${pack.references} 份参考资料" else "") +
      (if (pack.skipped > 0) " · 跳过 ${pack.skipped} 个文件" else "")
    onImported()
  } catch (e: Exception) {
    message.value = "导入失败：${friendlyError(e)}"
  }
  busy.value = false
}
