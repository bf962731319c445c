/*
 * Lists the user's workspaces with whether each has a host computer and whether that host is
 * online. Tapping a row opens that space's files, and a row can also open a management dialog for
 * the space. The list is fetched once on entry. managing holds the id and name of the space whose
 * dialog is open and is passed into every row.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** 同步中心：各空间的托管电脑与在线状态；点空间进文件，「管理目录订阅」打开目录与托管。 */
@Composable
fun SyncCenterScreen(nav: Nav) {
    val spaces = remember { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // When non-null, SyncManagementDialog is shown. Each dialog callback sets it back to null.
    val managing = remember { mutableStateOf<Pair<String, String>?>(null) }
    LaunchedEffect(Unit) {
        try {
            val arr = io { Api.workspaces() }
            // getJSONObject throws on a non-object entry, which lands in the catch just as a
            // network failure would.
            spaces.value = (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            error.value = "读取空间失败：${friendlyError(e)}"
        }
    }
    PageScaffold("目录与托管", null) {
        // The progress bar shows only until either a list or an error arrives. Nothing retries
        // after an error.
        if (spaces.value == null && error.value == null) LinearProgressIndicator(Modifier.padding(horizontal = 16.dp))
        error.value?.let { Text(it, Modifier.padding(16.dp), color = MelvaNiaTheme.rose, fontSize = 13.sp) }
        if (spaces.value?.isEmpty() == true) Text("还没有空间", Modifier.padding(16.dp), color = MelvaNiaTheme.textMuted)
        LazyColumn(Modifier.fillMaxSize()) {
            items(spaces.value.orEmpty(), key = { it.optString("id") }) { w ->
                WorkspaceRowContent(w, optNullableString(w, "hostDeviceId") != null, w.optBoolean("hostOnline"),
                    { id, name -> nav.go(Screen.Files(id, name)) }, managing)
                HorizontalDivider(color = MelvaNiaTheme.borderGlass)
            }
        }
    }
    managing.value?.let { (id, name) ->
        SyncManagementDialog(id, name, { managing.value = null }) { annId -> managing.value = null; nav.go(Screen.AnnotationDetail(annId)) }
    }
}
