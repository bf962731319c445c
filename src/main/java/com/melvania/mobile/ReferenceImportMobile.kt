/*
 * Lets the user pick a text or Markdown document, choose its character encoding, and upload it
 * into a workspace as a series of numbered text parts. The composable keeps the selected document,
 * title, encoding, busy flag, progress count and error message as remembered state. The picker
 * callback fills that state, and the import button launches uploadReferenceBook in the
 * composition's coroutine scope. uploadReferenceBook decodes the stream on the IO dispatcher, cuts
 * it into chunks, writes each one through Api.createFile and reports the running part count back
 * for display. Success hands the returned JSON to onImported, and any exception becomes the shown
 * error text.
 */
package com.melvania.mobile

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.UUID

/**
 * Returns a JSON object with the import id, the given title and the number of parts written. Each
 * call gets a fresh random id, so importing the same file twice uses two separate staging
 * directories.
 */
internal suspend fun uploadReferenceBook(resolver: ContentResolver, uri: Uri, wsId: String, title: String, encoding: String, progress: (Int) -> Unit): JSONObject = withContext(Dispatchers.IO) {
  val importId = UUID.randomUUID().toString()
  val dir = "写作任务/手机参考书暂存/$importId"
  Api.createDir(wsId, dir)
  // With REPORT on both actions, bytes that are invalid in the chosen encoding make read throw
  // instead of being replaced. A GB18030 file imported as UTF-8 therefore fails rather than
  // producing garbled parts.
  val decoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
  var parts = 0
  var chars = 0L
  var bytes = 0L
  val current = StringBuilder(200_000)
  // Writes the buffered text as the next part and clears the buffer. An empty buffer is skipped,
  // so the final call after the loop never adds a blank part.
  suspend fun flush() {
    if (current.isEmpty()) return
    val content = current.toString()
    bytes += content.toByteArray(Charsets.UTF_8).size
    // The cap counts the UTF-8 bytes of all parts written so far, not the bytes of the source
    // file. It is checked against 67,108,864 before the part that would cross it is written.
    check(bytes <= 64L * 1024L * 1024L) { "参考书超过 64 MiB" }
    parts += 1
    // Part numbers are zero-padded to four digits, so part 7 becomes part-0007.txt and names sort
    // in order up to 9999.
    Api.createFile(wsId, "$dir/part-${parts.toString().padStart(4, '0')}.txt", content)
    current.setLength(0)
    // The callback runs on the main thread because the caller writes Compose state from it.
    withContext(Dispatchers.Main) { progress(parts) }
  }
  resolver.openInputStream(uri)?.use { stream ->
    InputStreamReader(stream, decoder).use { reader ->
      val buffer = CharArray(8192)
      while (true) {
        val count = reader.read(buffer)
        if (count < 0) break
        // A part is flushed once it reaches 200,000 chars. If that char is a high surrogate or a
        // carriage return, the flush waits one more char, so a part can hold 200,001.
        for (index in 0 until count) {
          val ch = buffer[index]
          current.append(ch)
          chars += 1
          // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts twice
          // toward the 40,000,000 limit.
          check(chars <= 40_000_000L) { "参考书超过 4000 万字符" }
          // Never split a surrogate pair or a CRLF across two parts
          if (current.length >= 200_000 && !Character.isHighSurrogate(ch) && ch != '\r') flush()
        }
      }
      // Writes whatever remains at end of stream as the last part.
      flush()
    }
  } ?: error("无法读取所选文件")
  // A null stream raises an error above; a stream with no chars leaves parts at zero and fails
  // here.
  check(parts > 0) { "所选文件为空" }
  JSONObject().put("id", importId).put("title", title).put("count", parts)
}

/**
 * Shows the import dialog. onImported receives the JSON from uploadReferenceBook, and onClose is
 * called only while no import is running.
 */
@Composable
fun ReferenceImportMobile(wsId: String, onClose: () -> Unit, onImported: (JSONObject) -> Unit) {
  val context = LocalContext.current
  val resolver = context.contentResolver
  val scope = rememberCoroutineScope()
  val uri = remember { mutableStateOf<Uri?>(null) }
  val fileName = remember { mutableStateOf("") }
  val title = remember { mutableStateOf("") }
  val encoding = remember { mutableStateOf("UTF-8") }
  val encodingMenu = remember { mutableStateOf(false) }
  val busy = remember { mutableStateOf(false) }
  val progress = remember { mutableIntStateOf(0) }
  val fileError = remember { mutableStateOf<String?>(null) }
  // A cancelled picker yields null and leaves the current selection untouched.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
    selected ?: return@rememberLauncherForActivityResult
    val queried = resolver.query(selected, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    // The display name falls back to empty when the provider returns no row or a null value, which
    // then fails the extension check.
    val name = queried?.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" }.orEmpty()
    val lower = name.lowercase()
    if (lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".markdown")) {
      uri.value = selected
      fileName.value = name
      // The default title drops only the last extension and keeps at most 80 chars, e.g. a.b.md
      // becomes a.b.
      title.value = name.substringBeforeLast('.').take(80)
      fileError.value = null
    } else {
      uri.value = null
      fileError.value = "请选择 TXT 或 Markdown 文件"
    }
  }
  // Back press or outside tap is ignored while busy, so the dialog cannot be closed this way
  // during an upload.
  Dialog(onDismissRequest = { if (!busy.value) onClose() }) {
    Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
      Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("导入参考书", color = MelvaNiaTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        OutlinedButton({ picker.launch(arrayOf("text/plain", "text/markdown", "text/x-markdown", "text/x-amarkdown", "application/x-amarkdown", "application/x-md", "text/plain")) }, Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(10.dp), enabled = !busy.value, border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass), colors = ButtonDefaults.outlinedButtonColors(contentColor = MelvaNiaTheme.primary)) { Text(fileName.value.ifBlank { "选择 TXT 或 Markdown" }, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        OutlinedTextField(title.value, { title.value = it }, singleLine = true, label = { Text("参考书名称") }, supportingText = { Text("最多 80 字") }, enabled = !busy.value && uri.value != null, modifier = Modifier.fillMaxWidth())
        Box {
          OutlinedButton({ encodingMenu.value = true }, Modifier.fillMaxWidth().height(46.dp), enabled = !busy.value, shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass), colors = ButtonDefaults.outlinedButtonColors(contentColor = MelvaNiaTheme.textPrimary)) { Text("编码：${encoding.value}", Modifier.weight(1f), maxLines = 1); Text("展开") }
          DropdownMenu(encodingMenu.value, { encodingMenu.value = false }) { listOf("UTF-8", "GB18030").forEach { item -> DropdownMenuItem(text = { Text(item) }, onClick = { encoding.value = item; encodingMenu.value = false }) } }
        }
        fileError.value?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
        if (busy.value) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("已保存并索引 ${progress.intValue} 段", color = MelvaNiaTheme.textMuted, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
          TextButton({ if (!busy.value) onClose() }, Modifier.weight(1f), enabled = !busy.value) { Text("取消") }
          Button({
            val selected = uri.value ?: return@Button
            busy.value = true
            fileError.value = null
            progress.intValue = 0
            // The coroutine lives in the composition's scope, so it is cancelled if this
            // composable leaves composition.
            scope.launch {
              // runCatching turns each failure from uploadReferenceBook, including the size,
              // length, decoding and empty-file checks, into a Result.
              val imported = runCatching { uploadReferenceBook(resolver, selected, wsId, title.value, encoding.value) { progress.intValue = it } }
              // A failure without a message shows a generic text.
              imported.onSuccess(onImported).onFailure { fileError.value = it.message ?: "导入失败" }
              // busy is cleared after either outcome, re-enabling the controls.
              busy.value = false
            }
          }, Modifier.weight(1f), enabled = !busy.value && uri.value != null && title.value.isNotBlank()) { Text("开始导入") }
        }
      }
    }
  }
}
