/*
 * Shows a dialog for picking which host device works on a book cover. It loads the workspaces and
 * keeps those that have a hostDeviceId. When a cloudBookId is given, it also loads that book's
 * cloud cover bytes. HostPickerContent gets the raw state holders, so it can change them. Once a
 * host is selected, BookCoverDialog takes the picker's place.
 */
package com.melvania.mobile

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun BookCoverHostPicker(title: String, onDismiss: () -> Unit, openAnnotation: (String) -> Unit, localBookId: String? = null, cloudBookId: String? = null) {
    var hosts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept as a holder, not only a delegate, so HostPickerContent can write the error back.
    val legacyErrorState = remember { mutableStateOf<String?>(null) }
    var legacyError by legacyErrorState
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }
    var selected by selectedState
    // Keyed on cloudBookId, so a new book id starts from null and drops the old book's bytes.
    val legacyState = remember(cloudBookId) { mutableStateOf<ByteArray?>(null) }
    var legacy by legacyState
    val syncing = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        try {
            val spaces = withContext(Dispatchers.IO) { Api.workspaces() }
            // Only spaces bound to a host device can be picked
            hosts = (0 until spaces.length()).mapNotNull { spaces.optJSONObject(it) }.filter { !it.isNull("hostDeviceId") && it.optString("hostDeviceId").isNotBlank() }
        } catch (e: Exception) { error = "读取托管电脑失败：${friendlyError(e)}" }
        // Runs after both success and failure, so the spinner always ends.
        loading = false
    }
    LaunchedEffect(cloudBookId) {
        if (cloudBookId == null) return@LaunchedEffect
        try {
            // Null bytes end the effect quietly and leave legacy unset.
            val bytes = cloudCoverBytes(context, cloudBookId) ?: return@LaunchedEffect
            // The legacy cover is only offered while no cover is stored yet
            if (readBookCover(cloudBookId) == null) legacy = bytes
        } catch (e: Exception) { legacyError = "读取旧封面失败：${friendlyError(e)}" }
    }
    val host = selected
    // The early return swaps the picker for the cover dialog. Its dismiss clears the selection,
    // which brings the picker back without calling onDismiss.
    if (host != null) { BookCoverDialog(host.optString("id"), title, { selected = null }, openAnnotation, localBookId, cloudBookId); return }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            HostPickerContent(title, cloudBookId, onDismiss, legacyState, scope, syncing,
                legacyErrorState, loading, error, hosts, selectedState)
        }
    }
}
