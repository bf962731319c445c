/*
 * Fetches a stored file's bytes and presents a screen for saving, opening externally and
 * annotating the whole file. copyBinaryFile tries a single relay request for files up to
 * BINARY_RELAY_MAX and otherwise streams fixed-size chunks pinned to the first chunk's version.
 * readBinaryFile buffers that stream in memory. BinaryFileScreen keeps its Compose state locally:
 * it loads node details and paged annotations, reloads on matching realtime events, and sends
 * transfers through copyBinaryFile on Dispatchers.IO. It also drives the review settings dialog,
 * the annotation composer sheet and the assistant and reference pickers.
 */
package com.melvania.mobile

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/**
 * Bytes requested per chunk; the last chunk of a file may be shorter.
 */
private const val BINARY_CHUNK_SIZE = 4_000_000
/**
 * Size limit for trying the one-request path; files above it go straight to chunking and show a
 * warning on the screen.
 */
private const val BINARY_RELAY_MAX = 8_000_000L

/**
 * Compared against the lower-cased extension to decide whether the image preview button is
 * offered.
 */
internal val PREVIEW_IMAGES = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

// Small files come in one request; larger ones (or ones the relay refuses) are read in chunks that must share one version.
fun copyBinaryFile(nodeId: String, size: Long, output: OutputStream) {
    // The size passed in only chooses the first strategy, so a zero size (details not loaded yet)
    // also tries the single request first.
    if (size <= BINARY_RELAY_MAX) {
        try {
            output.write(Api.fileRaw(nodeId))
            return
        } catch (e: ApiException) {
            // Only FILE_TOO_LARGE falls through to chunking; any other API error reaches the
            // caller unchanged.
            if (e.code != "FILE_TOO_LARGE") throw e
        }
    }
    var offset = 0L
    // Null on the first request; after that it holds the first chunk's version, and each later
    // request and reply must match it.
    var version: String? = null
    do {
        val chunk = Api.fileChunk(nodeId, offset, BINARY_CHUNK_SIZE, version)
        // Bytes this chunk must contain, e.g. total 10_000_000 gives 4_000_000 at offsets 0 and
        // 4_000_000, then 2_000_000 at 8_000_000, after which the loop ends.
        val expected = minOf(BINARY_CHUNK_SIZE.toLong(), chunk.total - offset)
        // Any mismatch in length, offset or version aborts with an error telling the user to save
        // again, so a file that changes mid-transfer is never stitched from two versions.
        if (offset > chunk.total || chunk.bytes.size.toLong() != expected ||
            (version != null && chunk.version != version)
        ) {
            throw IllegalStateException("文件内容发生变化，请重新保存")
        }
        version = chunk.version
        output.write(chunk.bytes)
        // Advancing by the received length ends the loop once offset reaches total; for an empty
        // file the first chunk expects 0 bytes and the loop exits after one pass.
        offset += chunk.bytes.size
    } while (offset < chunk.total)
}

/**
 * Holds the whole file in memory, so callers should expect the full size to be allocated.
 */
fun readBinaryFile(nodeId: String, size: Long): ByteArray =
    ByteArrayOutputStream().use { output ->
        copyBinaryFile(nodeId, size, output)
        output.toByteArray()
    }


@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BinaryFileScreen(
    wsId: String,
    nodeId: String,
    path: String,
    onBack: () -> Unit,
    openAnnotation: (String) -> Unit,
    openImage: () -> Unit,
) {
    // State keyed by nodeId or wsId resets when that id changes, while unkeyed flags such as
    // loading and the composer fields persist across files.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Falls back to a generic name for blank paths or paths ending in a slash; ext is empty when
    // the name has no dot.
    val name = path.substringAfterLast('/').ifBlank { "文件" }
    val ext = name.substringAfterLast('.', "").lowercase()
    // Unknown or missing extensions are saved and opened as application/octet-stream.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    var size by remember(nodeId) { mutableLongStateOf(0L) }
    var reviewStatus by remember(nodeId) { mutableStateOf<String?>(null) }
    var reviewable by remember(nodeId) { mutableStateOf<Boolean?>(null) }
    var showReview by remember { mutableStateOf(false) }
    var reviewBusy by remember { mutableStateOf(false) }
    var reviewError by remember { mutableStateOf<String?>(null) }
    var annotations by remember(nodeId) { mutableStateOf(listOf<AnnotationInfo>()) }
    var cursor by remember(nodeId) { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var transferring by remember { mutableStateOf(false) }
    var composer by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("normal") }
    var labels by remember { mutableStateOf("") }
    var assignCloud by remember { mutableStateOf(true) }
    var posting by remember { mutableStateOf(false) }
    var desktopState by remember(wsId) { mutableStateOf<DesktopAgentState?>(null) }
    var selectedAssistantKey by remember(wsId) { mutableStateOf<String?>(null) }
    var showAssistantPicker by remember { mutableStateOf(false) }
    var showReferencePicker by remember { mutableStateOf(false) }

    // Fills size and review state; missing fields default to size 0, status draft and reviewable
    // true, and a failure only shows a snackbar.
    fun loadDetail() {
        scope.launch {
            try {
                val node = withContext(Dispatchers.IO) { Api.nodeDetail(nodeId) }
                size = node.optLong("size", 0)
                reviewStatus = node.optString("reviewStatus", "draft")
                reviewable = node.optBoolean("reviewable", true)
            } catch (e: Exception) {
                Snack.show("读取文件信息失败：${friendlyError(e)}", true)
            }
        }
    }

    // With more=true it appends the page after cursor; otherwise it replaces the list with the
    // first page.
    fun loadAnnotations(more: Boolean = false) {
        // Concurrent calls are dropped, including realtime-triggered reloads while a page is
        // loading.
        if (loading) return
        // Returns before loading is set, so asking for more with no cursor leaves the state
        // untouched.
        val pageCursor = if (more) cursor ?: return else null
        loading = true
        scope.launch {
            try {
                val page = withContext(Dispatchers.IO) { Api.fileAnnotationsPage(nodeId, pageCursor) }
                val arr = page.optJSONArray("items") ?: JSONArray()
                val parsed = (0 until arr.length()).map { AnnotationInfo(arr.getJSONObject(it)) }
                annotations = if (more) annotations + parsed else parsed
                // An absent or JSON-null nextCursor comes back from optString as an empty or
                // "null" string; both mean no further pages.
                cursor = page.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
                error = null
            } catch (e: Exception) {
                error = friendlyError(e)
            }
            loading = false
        }
    }
    LaunchedEffect(nodeId) {
        loadDetail()
        loadAnnotations()
    }
    LaunchedEffect(nodeId) {
        // Any realtime message for this workspace and node reloads the first page, which drops
        // pages appended with load more.
        Realtime.raw.collect { (_, data) ->
            if (data.optString("wsId") == wsId && data.optString("nodeId") == nodeId) loadAnnotations()
        }
    }
    // Assistant data is fetched each time the composer opens, not when the screen loads.
    LaunchedEffect(composer, wsId) {
        if (composer) {
            try {
                desktopState = parseDesktopAgent(withContext(Dispatchers.IO) { fetchDesktopAgent(wsId) })
                // Fall back to the default assistant when the current choice is not offered.
                if (desktopState?.models?.none { it.key == selectedAssistantKey } != false)
                    // The fallback runs when models are null or none match the key, picking
                    // defaultKey or else the first model; a fetch failure leaves desktopState
                    // null, which blocks sending to the cloud.
                    selectedAssistantKey = desktopState?.defaultKey ?: desktopState?.models?.firstOrNull()?.key
            } catch (e: Exception) {
                desktopState = null
            }
        }
    }

    // The document type comes from the derived mime, and the user picks the destination; a null
    // uri means the picker was cancelled.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
        if (uri != null) scope.launch {
            transferring = true
            try {
                withContext(Dispatchers.IO) {
                    // A null stream from the resolver is turned into an error so the failure
                    // snackbar is shown.
                    ctx.contentResolver.openOutputStream(uri)?.use { copyBinaryFile(nodeId, size, it) }
                        ?: throw IllegalStateException("无法写入目标文件")
                }
                Snack.show("文件已保存")
            } catch (e: Exception) { Snack.show("保存失败：${friendlyError(e)}", true) }
            transferring = false
        }
    }

    // Shares the transferring flag with saving, so only one transfer runs at a time.
    fun openExternal() {
        if (transferring) return
        transferring = true
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // Clears earlier exports first, so the cache keeps only the latest opened
                    // file.
                    File(ctx.cacheDir, "external").apply { mkdirs() }
                        .listFiles()?.forEach { it.deleteRecursively() }
                    // A timestamped subdirectory keeps the original file name while avoiding
                    // collisions with leftovers.
                    File(File(ctx.cacheDir, "external"), "${System.currentTimeMillis()}/$name")
                        .also { it.parentFile?.mkdirs() }
                        .also { target -> target.outputStream().use { copyBinaryFile(nodeId, size, it) } }
                }
                // The authority must match a FileProvider declared as packageName.fileprovider, or
                // getUriForFile throws and the open fails.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                // The read grant lets the chosen app read the cached copy through the content URI.
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(Intent.createChooser(intent, "选择打开方式"))
            } catch (e: Exception) { Snack.show("打开失败：${friendlyError(e)}", true) }
            transferring = false
        }
    }

    PageScaffold(name, onBack) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(path, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            Text("${fmtBytes(size)} · 整文件批注", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            Text("可以保存到手机或用其他应用打开，也可以对整个文件添加批注。打开和保存会计入传输流量。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            // Only a warning; the transfer itself picks its path inside copyBinaryFile.
            if (size > BINARY_RELAY_MAX) Text("大文件会分段传输，需要新版服务端和托管电脑。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (ext in PREVIEW_IMAGES) Button(onClick = openImage) { Text("图片预览") }
                OutlinedButton(onClick = { save.launch(name) }, enabled = !transferring) { Text("保存到本地") }
                OutlinedButton(
                    enabled = !transferring,
                    onClick = { openExternal() },
                ) { Text("用其他应用打开") }
            }
            if (transferring) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shown once details have loaded; tapping clears any earlier review error before
            // opening the dialog.
            reviewStatus?.let { status -> ReviewStatusChip(status, reviewable == true, { reviewError = null; showReview = true }) }
            // Resolving proposals reloads both details and the first annotation page.
            ProposalsBanner(nodeId) {
                loadDetail()
                loadAnnotations()
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("文件批注", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                // Disabled while reviewable is still null, as well as when it is false.
                TextButton(onClick = { composer = true }, enabled = reviewable == true) { Text("+ 批注") }
            }
            if (reviewable == false) Text("该文件已关闭新增批注，可在评审设置中开启。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
            error?.let { Text("读取批注失败：$it", color = MelvaNiaTheme.rose, fontSize = 12.sp) }
            // The empty message waits until loading finishes without error, so it does not flash
            // during the first load.
            if (annotations.isEmpty() && !loading && error == null) Text("还没有批注", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            annotations.forEach { annotation ->
                Surface(Modifier.fillMaxWidth().clickable { openAnnotation(annotation.id) }, shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard) {
                    AnnotationRow(annotation)
                }
            }
            // Footer priority: progress while loading, then load more if a cursor exists, then
            // retry after an error.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            else if (cursor != null) TextButton(onClick = { loadAnnotations(true) }) { Text("加载更多", color = MelvaNiaTheme.cyan) }
            else if (error != null) TextButton(onClick = { loadAnnotations() }) { Text("重试", color = MelvaNiaTheme.cyan) }
        }
    }
    // Needs both review values loaded; unchanged choices just close the dialog, otherwise the
    // value submitReview returns becomes the new busy flag.
    if (showReview && reviewStatus != null && reviewable != null) ReviewSettingsDialog(
        reviewStatus!!, reviewable!!, reviewBusy, reviewError,
        { showReview = false },
        { newStatus, newReviewable ->
            if (newStatus == reviewStatus && newReviewable == reviewable) showReview = false
            else { reviewBusy = true; scope.launch { reviewBusy = submitReview(newReviewable, nodeId, newStatus, { reviewStatus = it }, { reviewable = it }, { showReview = false }, { reviewError = it }) } }
        },
    )
    if (composer) {
        // The sheet cannot be dismissed while a post is in flight.
        ModalBottomSheet(onDismissRequest = { if (!posting) composer = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MelvaNiaTheme.surfaceDark) {
            Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("为整个文件添加批注", color = MelvaNiaTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { showReferencePicker = true }) { Text("@ 插入其他文件夹内的文件引用", color = MelvaNiaTheme.cyan) }
                OutlinedTextField(text, { text = it }, modifier = Modifier.fillMaxWidth(), label = { Text("批注内容") }, minLines = 3)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("交给云端助手处理", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary); Switch(assignCloud, { assignCloud = it }) }
                if (assignCloud) CloudAssistantCard(desktopState, selectedAssistantKey, { showAssistantPicker = true })
                Text("优先级", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Pairs of value sent to the API and label shown on the chip.
                    listOf("normal" to "普通", "high" to "高", "urgent" to "紧急", "low" to "低").forEach { (value, label) ->
                        FilterChip(priority == value, { priority = value }, { Text(label) })
                    }
                }
                OutlinedTextField(labels, { labels = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("标签（多个用英文逗号分隔）") })
                Button(
                    onClick = {
                        posting = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // Labels are split on commas, trimmed and stripped of blanks,
                                    // so "a, ,b" sends ["a","b"].
                                    Api.createAnnotation(nodeId, 0, 0, text.trim(), assignCloud, priority, labels.split(',').map(String::trim).filter(String::isNotEmpty), "desktop", selectedAssistantKey)
                                }
                                // On success only text and labels are cleared; priority and the
                                // cloud switch keep their values for the next annotation.
                                text = ""
                                composer = false
                                labels = ""
                                loadAnnotations()
                            } catch (e: Exception) { Snack.show("添加失败：${friendlyError(e)}", true) }
                            // Reset after both success and failure so the button and sheet become
                            // usable again.
                            posting = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = text.isNotBlank() && !posting && (!assignCloud || (desktopState != null && desktopState?.blockedReason == null)),
                ) { if (posting) CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) else Text("发送") }
                // Leaves room below the button inside the scrollable sheet.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
    // The picker writes the chosen key back; the composer effect only replaces it when the key is
    // not among the offered models.
    if (showAssistantPicker) CloudAssistantPickerDialog(desktopState, selectedAssistantKey, { selectedAssistantKey = it }, { showAssistantPicker = false })
    // The picked reference is appended to the end of the annotation text, not inserted at the
    // cursor.
    if (showReferencePicker) SpaceReferencePicker(wsId, { showReferencePicker = false }) { text += it }
}
