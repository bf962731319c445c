/*
 * Lets the user pick up to five images, runs each through LocalOcrEngine, submits non-empty text
 * to the recognized-text library and lists each image's text below. Images are handled one at a
 * time, so results are appended in pick order, and a failure on one image shows a snackbar and
 * moves on to the next. The library total is loaded on entry and again after every batch. The
 * engine is closed when the screen leaves composition.
 */
package com.melvania.mobile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 图片的显示名（文件名）；取不到时用 Uri 的末段。 */
internal fun ocrCenterNameOf(context: Context, uri: Uri): String {
    // runCatching turns a failed query into a missing name, and use closes the cursor.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
    // The order is: a non-blank display name, then the text after the last '/' of the last path
    // segment, then a fixed fallback. For example, a Uri whose last segment is "42" and which has
    // no display name yields "42".
    return name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "图片" }
}

/** 拍照识字（Screen.Ocr）：一次选最多 5 张照片，在手机上识别，结果存入识别文本库。 */
@Composable
fun OcrCenterScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = remember { LocalOcrEngine(context) }
    // The remembered engine is closed when this screen leaves composition.
    DisposableEffect(engine) { onDispose { engine.close() } }
    val busy = remember { mutableStateOf(false) }
    // Starts at -1 and keeps its last value whenever a load fails.
    val libTotal = remember { mutableIntStateOf(-1) }
    var results by remember { mutableStateOf(listOf<Pair<String, String>>()) }

    suspend fun loadTotal() {
        // The ref is handed to ocrCenterLoadTotal, and its element is read only when that call
        // does not throw.
        val d = Ref.ObjectRef<JSONObject>()
        runCatching { io { ocrCenterLoadTotal(d) } }.onSuccess { libTotal.intValue = d.element.optInt("total") }
    }
    LaunchedEffect(Unit) { loadTotal() }

    // The picker is limited to 5 items and take(5) applies the same cap again. An empty list means
    // the pick was cancelled, so nothing starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        busy.value = true
        scope.launch {
            var saved = 0
            for (uri in uris.take(5)) {
                val name = ocrCenterName(context, uri)
                try {
                    val result = engine.recognize(uri)
                    // Blank text is listed with a placeholder but is neither submitted nor counted
                    // as saved.
                    if (result.fullText.isBlank()) {
                        results = results + (name to "（没有识别到文字）")
                        continue
                    }
                    // Submission comes before the append, so a failed submit goes to the catch and
                    // the image's text is not listed.
                    io { submitOcrRecognition(result, name) }
                    results = results + (name to result.fullText)
                    saved++
                } catch (e: Exception) {
                    Snack.show("「$name」识别失败：${friendlyError(e)}")
                }
            }
            // The summary appears only when at least one image was saved, but the total is
            // reloaded in every case.
            if (saved > 0) Snack.show("已识别 $saved 张，存入识别文本库")
            loadTotal()
            busy.value = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        KnowledgePageHeader("拍照识字", nav::back)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { OcrCenterScreenContent(picker, busy) }
            item { OcrCenterSurface(onOpenLibrary = { nav.go(Screen.OcrHistory) }, libTotal = libTotal) }
            // Results from earlier batches stay in the list until the screen leaves composition.
            // Rows have no key and are tracked by position.
            items(results) { (name, text) ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard,
                    border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.textPrimary)
                        SelectionContainer { Text(text, fontSize = 13.sp, color = MelvaNiaTheme.textSecondary, lineHeight = 20.sp) }
                    }
                }
            }
        }
    }
}
