/*
 * Shows, refreshes, saves and exports a book's cover image, and lets the user confirm or abandon a
 * desktop-generated cover preview. Covers are read as workspace files, decoded off the main
 * thread, and compared by their sha256 so that unchanged bytes are not decoded again.
 * BookCoverDialog keeps the form, cover and preview state in remembered MutableState objects and
 * hands them to BookCoverDialogContent. CoverPreviewActions reads one annotation's preview file
 * and either replies to the annotation or saves the bytes through saveCoverPreview. A cloud save
 * needs the cover version read earlier, so that the upload can be checked against it and a
 * conflict reported.
 */
package com.melvania.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Folder and file name of the saved cover inside a workspace; preview files are looked up in the
 * same folder under a per-annotation name.
 */
private const val COVER_DIR = "写作任务"
private const val COVER_NAME = "书籍封面.png"

/**
 * Lists the cover folder and takes the first entry whose name matches exactly; it returns null
 * when there is no such entry or its id is blank. The entry's size is passed to readBinaryFile,
 * and its sha256 field becomes the version, which may be null.
 */
internal suspend fun readBookCover(
    workspaceId: String,
    name: String = COVER_NAME,
): SavedBookCover? = withContext(Dispatchers.IO) {
    val listing = Api.children(workspaceId, COVER_DIR, name)
    val node = (0 until listing.length()).mapNotNull { listing.optJSONObject(it) }
        .firstOrNull { it.optString("name") == name } ?: return@withContext null
    val id = node.optString("id")
    if (id.isBlank()) null else SavedBookCover(
        bytes = readBinaryFile(id, node.optLong("size", 0)),
        version = optNullableString(node, "sha256"),
    )
}

/** 重读云端书的封面；版本没变就不重新解码。 */
internal suspend fun refreshCover(
    workspaceId: String,
    image: MutableState<ImageBitmap?>,
    revision: MutableState<String?>,
) {
    // A failed or empty read leaves the shown image and revision untouched.
    val saved = runCatching { readBookCover(workspaceId) }.getOrNull() ?: return
    // The bitmap is skipped only when both versions are known and equal, e.g. revision "abc" and a
    // saved version of "abc". A null version is always decoded again.
    if (saved.version != null && saved.version == revision.value) return
    image.value = withContext(Dispatchers.Default) { coverBitmap(saved.bytes) }
    revision.value = saved.version
}

/**
 * Returns null when BitmapFactory cannot decode the bytes, so a corrupt file shows no image rather
 * than throwing.
 */
internal fun coverBitmap(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/**
 * Builds the per-workspace path under the app's private files directory. Nothing is created or
 * checked here.
 */
internal fun cloudBookCoverFile(context: Context, workspaceId: String): File {
    return File(context.filesDir, "book-covers/$workspaceId.png")
}

/**
 * Most state is keyed to wsId; the version and legacy flags are also keyed to cloudBookId, so that
 * switching the cloud book drops a version read for another book. Three effects fill the state:
 * one reads the synopsis, one reads the current cover, and one reads the inputs of the previewed
 * generation.
 */
@Composable
internal fun BookCoverDialog(
    wsId: String, wsName: String, onDismiss: () -> Unit, openAnnotation: (String) -> Unit,
    localBookId: String? = null, cloudBookId: String? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Local state keyed to the book it was opened for, so it starts fresh per book.
    val coverTitleState = remember(wsId) { mutableStateOf(wsName.take(60)) }
    var coverTitle by coverTitleState
    val coverAuthorState = remember(wsId) { mutableStateOf("") }
    var coverAuthor by coverAuthorState
    val coverSynopsisState = remember(wsId) { mutableStateOf("") }
    var coverSynopsis by coverSynopsisState
    val coverSizeState = remember(wsId) { mutableStateOf("1024x1536") }
    var coverSize by coverSizeState
    val coverBytesState = remember(wsId) { mutableStateOf<ByteArray?>(null) }
    var coverBytes by coverBytesState
    val coverImageState = remember(wsId) { mutableStateOf<ImageBitmap?>(null) }
    var coverImage by coverImageState
    val coverVersionState = remember(wsId, cloudBookId) { mutableStateOf<String?>(null) }
    var coverVersion by coverVersionState
    val coverIsLegacyState = remember(wsId, cloudBookId) { mutableStateOf(false) }
    var coverIsLegacy by coverIsLegacyState
    // Unkeyed, so this flag survives a change of book while the dialog stays in composition.
    val coverMigrating = remember { mutableStateOf(false) }
    val coverNoticeState = remember(wsId) { mutableStateOf<String?>(null) }
    var coverNotice by coverNoticeState
    val coverRefresh = remember(wsId) { mutableIntStateOf(0) }
    // The annotation whose cover preview the dialog shows.
    val previewIdState = remember(wsId) { mutableStateOf<String?>(null) }
    val previewId by previewIdState
    // The inputs the previewed cover was generated from.
    val previewInputsState = remember(wsId) { mutableStateOf<WritingJobSpec.BookCover?>(null) }
    var previewInputs by previewInputsState
    // Set once the user edits a field; the preview's inputs then no longer overwrite the form.
    val coverEditedState = remember(wsId) { mutableStateOf(false) }
    val coverEdited by coverEditedState
    val inputsErrorState = remember(wsId) { mutableStateOf<String?>(null) }
    var inputsError by inputsErrorState
    // Bumped to retry reading the generation inputs.
    val coverInputsReload = remember(wsId) { mutableIntStateOf(0) }

    // The export runs only if the user picked a location, and it writes whichever cover bytes are
    // current when the result arrives.
    val exportCover = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri: Uri? ->
        if (uri != null) scope.launch { exportBookCover(coverBytes, context, uri) }
    }

    // A local book reads its synopsis from the phone; otherwise the cloud book, or the workspace
    // itself, is read.
    LaunchedEffect(wsId, localBookId, cloudBookId) {
        try {
            val synopsisWorkspaceId = cloudBookId ?: wsId
            val synopsis = if (localBookId != null) readLocalBookSynopsis(context, localBookId)
            else readBookSynopsis(synopsisWorkspaceId)
            // Fills the synopsis only while it is blank, so a value already typed or seeded from
            // the preview is kept.
            if (coverSynopsis.isBlank()) coverSynopsis = synopsis.text
        } catch (_: Exception) {
            coverNotice = "暂时无法读取书籍简介，可以自行填写。"
        }
    }
    // Bumping coverRefresh re-runs this read, for example after a save.
    LaunchedEffect(wsId, localBookId, cloudBookId, coverRefresh.intValue) {
        try {
            val bytes = if (localBookId != null) localCoverBytes(context, localBookId)
            else if (cloudBookId != null) {
                val cloud = readBookCover(cloudBookId)
                // A missing cloud cover yields a non-null empty version, so a first cloud save
                // stays possible. A cover without a sha256 throws, and the catch below then clears
                // the version.
                coverVersion = cloud?.version ?: if (cloud == null) "" else
                    error("无法读取当前封面的版本，请重试")
                // With no cover in the cloud workspace, the bytes from cloudCoverBytes are used,
                // and the cover counts as legacy only when those bytes exist.
                if (cloud != null) {
                    coverIsLegacy = false
                    cloud.bytes
                } else cloudCoverBytes(context, cloudBookId)
                    .also { coverIsLegacy = it != null }
            }
            else readBookCover(wsId)?.bytes
            // The image is decoded from the same bytes that are kept for export, so the two never
            // differ.
            coverBytes = bytes
            coverImage = coverBytes?.let(::coverBitmap)
        } catch (error: Exception) {
            // Without a known version a cloud save stays disabled.
            if (cloudBookId != null) coverVersion = null
            coverNotice = "无法读取当前封面：${friendlyError(error)}"
        }
    }
    // Reads the inputs the previewed cover was generated from.
    LaunchedEffect(previewId, coverInputsReload.intValue) {
        // Cleared first so that inputs from an earlier preview cannot enable regeneration while a
        // new read runs or fails.
        previewInputs = null
        inputsError = null
        val id = previewId ?: return@LaunchedEffect
        try {
            val body = withContext(Dispatchers.IO) { previewBody(id) }
            val inputs = WritingJobs.bookCoverParameters(body)
                ?: throw ApiException("COVER_INPUTS_MISSING", "没有读到本次封面的生成参数。")
            previewInputs = inputs
            // Seed the form from the generation's parameters unless the user has already edited a field.
            if (!coverEdited) {
                coverTitle = inputs.title
                coverAuthor = inputs.author
                coverSynopsis = inputs.synopsis
                coverSize = inputs.size
            }
        } catch (error: Exception) {
            inputsError = "读取生成参数失败：${friendlyError(error)}"
        }
    }
    // True only when the trimmed title, author and synopsis equal the preview's inputs; the size
    // is not compared, and no loaded inputs gives false.
    val coverInputsReadyToRegenerate = previewInputs?.let {
        coverTitle.trim() == it.title && coverAuthor.trim() == it.author && coverSynopsis.trim() == it.synopsis
    } == true

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // The call returns a composable lambda, which is invoked at once with all the shared
            // state holders.
            BookCoverDialogContent(
                localBookId, cloudBookId, coverBytesState, scope, coverVersionState, coverNoticeState, coverRefresh,
                coverTitleState, coverEditedState, coverAuthorState, coverSynopsisState, wsId, wsName, coverSizeState,
                previewIdState, openAnnotation, onDismiss, coverImageState, exportCover, coverIsLegacyState,
                coverMigrating, coverInputsReadyToRegenerate, inputsErrorState, coverInputsReload, previewInputsState,
            )()
        }
    }
}

/**
 * Actions appear only for a preview that is waiting on the user. Confirm replies directly when no
 * book is attached and saves the cover otherwise.
 */
@Composable
internal fun CoverPreviewActions(
    wsId: String, view: DispatchView, localBookId: String?, cloudBookId: String?, cloudVersion: String?,
    inputsMatch: Boolean,
    onConflict: () -> Unit,
    onSaved: () -> Unit,
) {
    val annId = view.annotationId ?: return
    if (view.status?.phase != JobPhase.WAITING) return  // a finished/running generation shows no actions
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // State is keyed to the annotation, so a different preview starts with no bytes, error or busy
    // flag.
    var previewBytes by remember(annId) { mutableStateOf<ByteArray?>(null) }
    var preview by remember(annId) { mutableStateOf<ImageBitmap?>(null) }
    var error by remember(annId) { mutableStateOf<String?>(null) }
    var sending by remember(annId) { mutableStateOf(false) }
    var reload by remember(annId) { mutableIntStateOf(0) }
    // The preview file is named after the annotation id; the refresh button bumps reload to read
    // it again.
    LaunchedEffect(annId, reload) {
        try {
            previewBytes = readBookCover(wsId, "书籍封面-预览-$annId.png")?.bytes
            preview = previewBytes?.let(::coverBitmap)
            // A missing or undecodable preview is reported as not yet available rather than as a
            // failure.
            error = if (preview == null) "还没有读到预览，请稍后刷新；旧版电脑端需要先更新。" else null
        } catch (readError: Exception) { error = "读取预览失败：${friendlyError(readError)}" }
    }
    Text("封面预览", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    preview?.let {
        Image(it, "生成的封面预览", Modifier.size(width = 140.dp, height = 198.dp), contentScale = ContentScale.Fit)
    }
    error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton({ reload += 1 }, enabled = !sending) { Text("刷新预览") }
        TextButton({ sendCoverCardReply(scope, busy = sending, sending = { sending = it }, view = view, annId = annId,
            text = "放弃", error = { error = it }) }, enabled = !sending) { Text("放弃") }
        Button({
            // A cloud book also needs a known cover version, which the enabled check below
            // requires too.
            if (localBookId == null && cloudBookId == null) sendCoverCardReply(scope, busy = sending,
                sending = { sending = it }, view = view, annId = annId, text = "确认", error = { error = it })
            else saveCoverPreview(localBookId = localBookId, cloudBookId = cloudBookId, coverVersion = cloudVersion, scope = scope,
                previewBytes = previewBytes, sending = sending, setSending = { sending = it }, onCoverSaved = onSaved,
                view = view, onConflict = onConflict, context = context, annId = annId, error = { error = it })
        }, enabled = preview != null && inputsMatch && !sending
            && (cloudBookId == null || cloudVersion != null)) {
            Text("确认")
        }
    }
}

// Sends a text reply to the preview's annotation and refreshes the card.
private fun sendCoverCardReply(
    scope: CoroutineScope,
    busy: Boolean,
    sending: (Boolean) -> Unit,
    view: DispatchView,
    annId: String,
    text: String,
    error: (String?) -> Unit,
) {
    // The busy flag stops a second tap from sending a duplicate reply.
    if (busy) return
    sending(true)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { sendCoverReply(annId, text) }
            // A null task id means the reply was stored but not handed on; a known skip reason is
            // appended after a colon.
            if (result.isNull("redispachedTaskId")) {
                val reason = agentSkipLabel(result.optString("dispatchSkipReason").ifBlank { null })
                val suffix = reason?.let { "：$it" }.orEmpty()
                error("指令已保存，但电脑端没有接收$suffix。请重试。")
            }
            // The card is refreshed even when the desktop did not take the reply, so its status
            // stays current.
            view.refresh()
        } catch (sendError: Exception) {
            error("发送失败：${friendlyError(sendError)}")
        }
        // Runs after both the success and the failure path, so the buttons are always enabled
        // again.
        sending(false)
    }
}

// Saves the preview as the book's cover, marks the change, replies 【封面】已保存到… and refreshes.
private fun saveCoverPreview(
    localBookId: String?,
    cloudBookId: String?,
    coverVersion: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    previewBytes: ByteArray?,
    sending: Boolean,
    setSending: (Boolean) -> Unit,
    onCoverSaved: () -> Unit,
    view: DispatchView,
    onConflict: () -> Unit,
    context: Context,
    annId: String,
    error: (String?) -> Unit,
) {
    // Repeats the caller's checks, so that a direct call without bytes, without a book, or without
    // a cloud version does nothing.
    val bytes = previewBytes ?: return
    // A busy flag, no book, or a cloud book with no known version all stop the save here.
    if (sending || (localBookId == null && cloudBookId == null) || (cloudBookId != null && coverVersion == null)) return
    setSending(true)
    scope.launch {
        var cloudSaved = false
        try {
            withContext(Dispatchers.IO) {
                saveCoverFiles(
                    cloudId = cloudBookId, bytes = bytes, expectedVersion = coverVersion,
                    context = context, localId = localBookId,
                )
            }
            // Marks that the files were written, so a later failure is reported as a cleanup
            // problem and not as a failed save.
            cloudSaved = true
            // A local id wins over a cloud id for the change key, e.g. local "b1" gives
            // "local:b1".
            CoverChanges.mark(localBookId?.let { "local:$it" } ?: cloudBookId!!)
            onCoverSaved()
            // The reply text names where the cover went, chosen by whether a cloud book is
            // attached.
            val subject = cloudBookId?.let { "\u4e91\u7a7a\u95f4" } ?: "\u624b\u673a"
            val reply = withContext(Dispatchers.IO) { sendCoverReply(annId, "\u3010\u5c01\u9762\u3011\u5df2\u4fdd\u5b58\u5230$subject") }
            // Clears any earlier message when the desktop took the cleanup reply.
            error(if (reply.isNull("redispachedTaskId")) "封面已保存，但电脑端尚未清理预览。" else null)
            view.refresh()
        } catch (saveError: Exception) {
            // If the save went through and only the cleanup reply failed, report that instead of a failed save.
            if (!cloudSaved && saveError is ApiException && saveError.code == "VERSION_CONFLICT") onConflict()
            // The message prefix depends on whether the files were already written before the
            // error.
            val result = if (cloudSaved) "封面已保存，清理电脑预览失败：" else "保存封面失败："
            error(result + friendlyError(saveError))
        }
        setSending(false)
    }
}

// Writes the current cover into the document the user created.
private suspend fun exportBookCover(bytes: ByteArray?, context: Context, uri: Uri) {
    // Both a missing stream and a missing cover throw here and end in the failure snackbar.
    try {
        withContext(Dispatchers.IO) {
            val out = context.contentResolver.openOutputStream(uri) ?: error("无法写入所选位置")
            out.use { it.write(bytes ?: error("还没有封面可以导出")) }
        }
        Snack.show("封面已导出")
    } catch (e: Exception) {
        Snack.show("导出失败：${friendlyError(e)}", true)
    }
}

// The job annotation's body, which carries the cover's generation parameters.
private fun previewBody(annotationId: String): String = Api.annotation(annotationId).optString("body")

// A reply the desktop picks up again: confirm, give up, or the cleanup after a save.
private fun sendCoverReply(annotationId: String, text: String): JSONObject =
    Api.reply(annotationId, text, continueWithAgent = true)

// A phone book's cover goes into its folder; a cloud book's is uploaded against the version read.
private fun saveCoverFiles(cloudId: String?, bytes: ByteArray, expectedVersion: String?, context: Context, localId: String?) {
    // A phone book's cover is always stored as cover.png in its book folder, and any earlier file
    // is overwritten.
    if (localId != null) File(MobileBooks.bookDir(MobileBooks.root(context), localId), "cover.png").writeBytes(bytes)
    // The upload carries the version read earlier, so that a cover changed elsewhere can be
    // rejected as a version conflict.
    if (cloudId != null) Api.saveCloudBookCover(cloudId, bytes, expectedVersion ?: error("无法读取当前封面的版本，请重试"))
}
