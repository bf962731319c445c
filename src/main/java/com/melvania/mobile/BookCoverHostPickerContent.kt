/*
 * Renders the cover host picker's body: a heading, a note that depends on whether the book has a
 * cloud id, an optional button that uploads a phone-only legacy cover, load status, and one
 * tappable card per host. Selection, legacy cover, sync flag and sync error arrive as
 * MutableState, so writes made here reach whoever holds that state. The loading flag, error and
 * host list are only read. The upload runs in the passed-in scope, and on success it clears the
 * legacy cover, which hides its button.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The host picker's body; BookCoverHostPicker holds its state. */
@Composable
internal fun HostPickerContent(
    title: String,
    cloudBookId: String?,
    onDismiss: () -> Unit,
    legacyState: MutableState<ByteArray?>,
    scope: CoroutineScope,
    legacySyncingState: MutableState<Boolean>,
    legacyErrorState: MutableState<String?>,
    loading: Boolean,
    error: String?,
    hosts: List<JSONObject>,
    selectedState: MutableState<JSONObject?>,
) {
    // Delegating through `by` makes each assignment below write into the shared MutableState
    // instead of a local copy.
    var selected by selectedState
    var legacy by legacyState
    var legacySyncing by legacySyncingState
    var legacyError by legacyErrorState
    // heightIn caps the panel at 600dp and verticalScroll lets a long host list scroll inside that
    // cap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("为《$title》制作封面", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = if (cloudBookId != null) "选择一台托管电脑生成图片；封面保存在书籍的云空间，预览暂存在所选空间。"
            else "选择一台托管电脑生成图片；封面保存到手机本机书，预览会暂存在所选空间。",
            color = MelvaNiaTheme.textSecondary, fontSize = 12.sp
        )
        // A cover that exists only on the phone can be pushed to the cloud space.
        legacy?.let { legacyCover ->
            Text("发现只保存在手机上的旧封面，可直接同步到云空间。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            // The button stays disabled while legacySyncing is true, so repeated taps cannot start
            // overlapping uploads.
            OutlinedButton(onClick = {
                legacySyncing = true
                legacyError = null
                scope.launch {
                    // Every exception from the upload ends up in legacyError rather than escaping
                    // the coroutine. The legacy cover is offered only while the cloud book has no
                    // cover, so the upload's base version is empty.
                    runCatching {
                        if (cloudBookId != null) {
                            // The upload is moved to the IO dispatcher, so the launching
                            // coroutine's thread is not blocked during the network call.
                            withContext(Dispatchers.IO) { Api.saveCloudBookCover(cloudBookId, legacyCover, "") }
                        }
                    }.onSuccess { legacy = null }
                        .onFailure { legacyError = it.message ?: "同步失败" }
                    // This runs after either outcome, which re-enables the button and swaps its
                    // label back.
                    legacySyncing = false
                }
            }, enabled = !legacySyncing) { Text(if (legacySyncing) "同步中..." else "同步到云空间") }
        }
        // The sync error stays visible until the next tap on the sync button sets it back to null.
        legacyError?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
        if (loading) Text("正在读取空间…", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
        // The empty-state hint appears only when loading has finished, no error is shown, and the
        // list is empty, so it never sits beside the loading or error text.
        if (!loading && hosts.isEmpty() && error == null) Text("还没有托管空间，请先在电脑上托管一个空间。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        // Each host becomes a clickable card, and a tap stores that JSONObject into selectedState
        // for the holder to act on.
        hosts.forEach { host ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selected = host },
                shape = RoundedCornerShape(10.dp),
                color = MelvaNiaTheme.surfaceCard
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // weight(1f) gives the text column the row's remaining width.
                    Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // optString yields an empty string for a missing key, so a host without
                        // "name" shows a blank title rather than throwing.
                        Text(host.optString("name"), color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        val subtitle = "托管在「${host.optString("hostDeviceName")}」"
                        Text(subtitle, color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
        // Cancel only calls onDismiss and leaves the selection and the legacy state as they are.
        TextButton(onClick = onDismiss) { Text("取消") }
    }
}
