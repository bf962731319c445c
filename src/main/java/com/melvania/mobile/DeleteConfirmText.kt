/*
 * Shows the delete confirmation for one node. The warning depends on the host's storageMode.
 */
package com.melvania.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun DeleteConfirmText(n: NodeInfo, host: MutableState<JSONObject?>) {
    // A null host or any mode other than "cloud" falls to the recycle-bin wording.
    Text(
        if (host.value?.optString("storageMode") == "cloud") "确定要删除「${n.name}」吗？删除后不能在此还原。"
        else "确定要删除「${n.name}」吗？托管电脑上的文件会移入系统回收站。",
        fontSize = 13.sp,
    )
}
