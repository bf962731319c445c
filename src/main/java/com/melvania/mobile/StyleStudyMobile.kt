/*
 * Renders a Compose panel that takes one selected book through a staged style study: choose a
 * protocol and a sample count, request a sample, optionally preview, edit, save and confirm the
 * sample prompt, then review, save or dispatch the result. Each request leaves as a JSON action
 * through send. Any sample, prompt or result that arrives is used only while it matches the
 * current book, count, protocol and sample hash. Local state is remembered per bookId, so
 * selecting another book resets it. When the confirmed prompt is included, dispatch stays locked
 * until the incoming prompt carries the confirmation id from the last save.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

@Composable
fun StyleStudyControls(
  wsId: String,
  wsName: String,
  shelfId: String,
  selection: JSONObject,
  sample: JSONObject?,
  prompt: JSONObject?,
  result: JSONObject?,
  resultAnnotationId: String?,
  savedAs: String?,
  ready: Boolean,
  send: (JSONObject) -> Unit,
  openAnnotation: (String) -> Unit
) {
  val bookId = selection.optString("id")
  val title = selection.optString("title")
  // The count is kept as text so a half-typed value survives recomposition; it starts at "8",
  // matching the default the sample effect falls back to.
  var count by remember(bookId) { mutableStateOf("8") }
  var protocol by remember(bookId) { mutableStateOf("v6") }
  var userEdited by remember(bookId) { mutableStateOf(false) }
  var manual by remember(bookId) { mutableStateOf(false) }
  var manualText by remember(bookId) { mutableStateOf("") }
  val scope = rememberCoroutineScope()
  var promptVisible by remember(bookId) { mutableStateOf(false) }
  var includePrompt by remember(bookId) { mutableStateOf(false) }
  var promptContent by remember(bookId) { mutableStateOf("") }
  var savedPrompt by remember(bookId) { mutableStateOf("") }
  var promptHash by remember(bookId) { mutableStateOf<String?>(null) }
  var promptLoaded by remember(bookId) { mutableStateOf(false) }
  var promptSaving by remember(bookId) { mutableStateOf(false) }
  var promptError by remember(bookId) { mutableStateOf<String?>(null) }
  var promptConfirmation by remember(bookId) { mutableStateOf<String?>(null) }
  var promptRequest by remember(bookId) { mutableIntStateOf(0) }
  // Refills the editor with the result pretty-printed at indent 2. This must use the same
  // formatting as the resultChanged check, or an untouched result would count as edited.
  LaunchedEffect(bookId, resultAnnotationId, result?.optLong("resultHash")) {
    result?.let { manualText = it.optJSONObject("result")?.toString(2).orEmpty() }
  }
  // Adopt the sample's count once, unless the user already typed one.
  LaunchedEffect(sample, bookId) {
    if (!userEdited && sample?.optString("bookId") == bookId) {
      count = sample.optInt("count", 8).toString()
      // Setting userEdited here stops later samples from overwriting the count again.
      userEdited = true
    }
  }
  // Empty or non-numeric text becomes 0, which fails the 3..20 check and disables sampling.
  val parsedCount = count.toIntOrNull() ?: 0
  // A sample for another count is stale. For example, a sample taken at 8 while the field reads 12
  // yields null, and everything after the early return below stays hidden.
  val currentSample = sample?.takeIf {
    it.optString("bookId") == bookId && it.optInt("count") == parsedCount
  }
  // The prompt must match book, protocol, count and sample hash. Switching the chip from v6 to
  // lite therefore drops a v6 prompt until a new preview arrives.
  val currentPrompt = prompt?.takeIf {
    currentSample != null &&
      it.optString("bookId") == bookId &&
      it.optString("protocol") == protocol &&
      it.optInt("count") == parsedCount &&
      it.optLong("sampleHash") == currentSample.optLong("sampleHash")
  }
  // Re-runs when a new prompt token arrives or Refresh bumps promptRequest. Any earlier
  // confirmation or error is cleared first, so a fresh prompt always has to be confirmed again.
  LaunchedEffect(currentPrompt?.optString("token"), promptRequest) {
    promptLoaded = false
    promptConfirmation = null
    promptError = null
    val value = currentPrompt ?: return@LaunchedEffect
    try {
      val content = withContext(Dispatchers.IO) {
        loadFullText(value.optString("path"), wsId)
      }
      // Content and savedPrompt start equal, so the prompt only counts as edited after the user
      // types; the loaded sha256 becomes the base hash for the next save.
      promptContent = content.text
      savedPrompt = content.text
      promptHash = content.sha256
      promptLoaded = true
    } catch (error: Exception) {
      promptError = "读取提示词失败：${friendlyError(error)}"
    }
  }
  HorizontalDivider()
  Text("文风蒸馏 · $title", color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
  Text(
    "抽取参考书的开头、结尾和中间章节，交给助手分析写法，核对后保存为文风。",
    color = MelvaNiaTheme.textSecondary,
    fontSize = 12.sp
  )
  Text("选择协议", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp)
  Row(
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top
  ) {
    listOf("v6" to "完整", "lite" to "精简").forEach { (value, label) ->
      FilterChip(
        selected = protocol == value,
        onClick = { protocol = value },
        label = { Text(label) }
      )
    }
  }
  OutlinedTextField(
    value = count,
    onValueChange = {
      userEdited = true
      count = it.filter(Char::isDigit).take(2)
    },
    modifier = Modifier.fillMaxWidth(),
    label = { Text("参考字数（万，3-20）") },
    singleLine = true
  )
  TextButton(
    onClick = {
      send(JSONObject().put("action", "style-sample").put("id", bookId).put("count", parsedCount))
    },
    enabled = ready && parsedCount in 3..20
  ) { Text("从参考书抽取样本") }
  Text(
    "手机只读取分片名称和字数；提交后，样本正文会发给所选助手。",
    color = MelvaNiaTheme.textMuted,
    fontSize = 11.sp
  )
  // Returning from the composable here hides the sample parts, prompt, result and dispatch
  // controls until a sample matching the current count exists.
  currentSample ?: return
  // A result is accepted only for this sample hash and the chosen protocol; other results are
  // neither shown nor compared.
  val currentResult = result?.takeIf {
    it.optLong("sampleHash") == currentSample.optLong("sampleHash") &&
      it.optString("protocol") == protocol
  }
  // The edited text no longer matches the result the computer reviewed.
  val resultChanged = currentResult?.let {
    manualText != it.optJSONObject("result")?.toString(2).orEmpty()
  } == true
  val parts = currentSample.optJSONArray("parts")
  Text("已抽取 ${parts?.length() ?: 0} 段", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
  repeat(parts?.length() ?: 0) { index ->
    parts?.optJSONObject(index)?.let {
      Text(
        "${it.optString("label")} · ${it.optInt("chars")} 字符",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 11.sp
      )
    }
  }
  // Previewing also ticks includePrompt, so dispatch waits for a confirmed prompt unless the user
  // unticks it.
  TextButton(
    onClick = {
      promptVisible = true
      includePrompt = true
      send(
        JSONObject()
          .put("action", "style-prompt")
          .put("id", bookId)
          .put("count", parsedCount)
          .put("protocol", protocol)
          .put("sampleHash", currentSample.optLong("sampleHash"))
      )
    },
    enabled = ready
  ) { Text("预览提示词") }
  Text(
    "预览提示词会把参考样本写入当前空间供手机读取。",
    color = MelvaNiaTheme.textMuted,
    fontSize = 11.sp
  )
  // The checkbox appears as soon as includePrompt is set, even before the prompt arrives, so the
  // user can untick it and dispatch without one.
  if (currentPrompt != null || includePrompt) {
    Row(verticalAlignment = Alignment.Top) {
      Checkbox(checked = includePrompt, onCheckedChange = { includePrompt = it })
      Text("使用我确认的提示词", modifier = Modifier.padding(top = 12.dp), color = MelvaNiaTheme.textPrimary, fontSize = 12.sp)
    }
  }
  if (currentPrompt != null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      TextButton(onClick = { promptVisible = !promptVisible }) { Text(if (promptVisible) "收起提示词" else "查看提示词") }
      TextButton(onClick = { promptRequest += 1 }, enabled = !promptSaving) { Text("刷新") }
    }
    if (promptVisible && promptLoaded) {
      OutlinedTextField(
        value = promptContent,
        onValueChange = { promptContent = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !promptSaving,
        label = { Text("样本提示词") },
        minLines = 6
      )
      // Captures the text before launching, so edits made during the save are not what gets saved.
      // On success, the new hash and savedPrompt are stored and the confirmation is sent; on
      // failure only the error changes. promptSaving is cleared either way.
      Button(
        onClick = {
          promptSaving = true
          val text = promptContent
          scope.launch {
            try {
              val response = withContext(Dispatchers.IO) {
                // A missing hash is passed as an empty base hash.
                saveStructuredPrompt(currentPrompt, text, promptHash ?: "", wsId)
              }
              // A blank returned hash becomes null, so the next save passes an empty base hash
              // again.
              promptHash = response.optString("contentHash").takeIf(String::isNotBlank)
              savedPrompt = text
              promptConfirmation = response.optString("confirmationId").takeIf(String::isNotBlank)
              // error() throws, so the catch below reports a reply with no confirmation id and no
              // confirm action is sent.
              if (promptConfirmation == null) error("电脑没有返回确认编号")
              send(
                JSONObject()
                  .put("action", "style-confirm-prompt")
                  .put("confirmationId", promptConfirmation)
                  .put("confirmedHash", response.optLong("confirmedHash"))
                  .put("confirmedBytes", response.optLong("confirmedBytes"))
              )
              promptError = null
            } catch (error: Exception) {
              promptError = "保存提示词失败：${friendlyError(error)}"
            } finally {
              promptSaving = false
            }
          }
        },
        enabled = ready && !promptSaving && promptContent.isNotBlank()
      ) { Text("保存并确认") }
    }
  }
  promptError?.let {
    Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp)
  }
  // The prompt counts as confirmed only when the saved text is unchanged and the computer acknowledged it.
  val promptReady =
    currentPrompt != null &&
      promptLoaded &&
      promptContent == savedPrompt &&
      promptConfirmation != null &&
      currentPrompt.optString("confirmationId") == promptConfirmation &&
      currentPrompt.has("confirmedHash")
  // Also shows while a saved prompt has been edited again, because promptContent then differs from
  // savedPrompt.
  if (includePrompt && !promptReady) {
    Text("保存提示词后，等待电脑确认；修改内容后需要重新保存。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
  }
  TextButton(onClick = { manual = !manual }) {
    Text(if (manual) "收起结果编辑" else "粘贴或修改文风结果")
  }
  if (manual) {
    OutlinedTextField(
      value = manualText,
      onValueChange = { manualText = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("文风结果 JSON") },
      minLines = 4
    )
    Text("粘贴或修改的内容会通过任务回复交给电脑核对。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
    // Sends the pasted or edited text together with the sample hash and protocol, so the returned
    // result can pass the currentResult filter.
    Button(
      onClick = {
        send(
          JSONObject()
            .put("action", "style-review-text")
            .put("id", bookId)
            .put("count", parsedCount)
            .put("protocol", protocol)
            .put("sampleHash", currentSample.optLong("sampleHash"))
            .put("text", manualText)
        )
      },
      enabled = ready && manualText.isNotBlank()
    ) { Text("提交给电脑核对") }
  }
  if (resultChanged) {
    Text("结果已修改，请先重新核对。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
  }
  // A manually reviewed result is offered for saving only under the "manual" annotation id, and
  // only while the editor still matches it.
  if (resultAnnotationId == "manual" && currentResult != null && !resultChanged) {
    StudyStyleResult(currentResult, savedAs, ready, "manual", "style-save-text", "文风", send)
  }
  DispatchPanel(
    wsId = wsId,
    jobKey = "$wsId:STYLE_STUDY:$bookId",
    kind = WritingJobKind.STYLE_STUDY,
    bookTitle = wsName,
    jobTitle = "蒸馏《$title》的文风",
    enabled = ready && (!includePrompt || promptReady),
    buttonLabel = "交给助手蒸馏文风",
    buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后重新发起文风蒸馏。" },
    buildJob = {
      WritingJobSpec.StyleStudy(
        bookId = bookId,
        protocol = protocol,
        count = parsedCount,
        sampleHash = currentSample.optLong("sampleHash"),
        shelfId = shelfId.takeIf { includePrompt },
        promptHash = currentPrompt.takeIf { includePrompt }?.optLong("confirmedHash")
      )
    },
    openAnnotation = openAnnotation
  ) { annotation ->
    annotation.annotationId?.let { id ->
      if (annotation.status?.phase == JobPhase.DONE) {
        TextButton(
          onClick = { send(JSONObject().put("action", "style-review").put("annotationId", id)) },
          enabled = ready
        ) { Text("核对文风结果") }
        // Shows the save controls only under the annotation the current result came from, and not
        // after its text has been edited.
        if (id == resultAnnotationId && currentResult != null && !resultChanged) {
          StudyStyleResult(currentResult, savedAs, ready, id, "style-save", "文风", send)
        }
      }
    }
  }
}

/**
 * 保存作者确认的样本提示词（按读到的版本校验），并给这次确认一个编号；confirmedHash /
 * confirmedBytes 摘要保存的内容（SHA-256 的前 8 字节、UTF-8 字节数），供电脑端核对它读到的正是这份。
 */
private fun saveStructuredPrompt(prompt: JSONObject, text: String, baseHash: String, wsId: String): JSONObject {
  // The base hash read earlier goes to Api.saveText along with the new text.
  val saved = Api.saveText(wsId, prompt.optString("path"), text, baseHash)
  val bytes = text.toByteArray(Charsets.UTF_8)
  return JSONObject()
    .put("contentHash", saved.optString("sha256"))
    .put("confirmationId", UUID.randomUUID().toString())
    .put("confirmedHash", ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(bytes)).long)
    .put("confirmedBytes", bytes.size)
}
