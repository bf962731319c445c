package com.melvania.mobile

// TEMPORARY until its owner lands on main: OcrReferenceImportMobile and SkillImportMobile (issue 8,
// knowledge). Delete this file at that rebase.

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun OcrReferenceImportMobile(workspaceId: String?, initialBaseId: String? = null, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        text = { Text("导入参考库请到知识库进行。") })
}

@Composable
fun SkillImportMobile(onClose: () -> Unit, onImported: () -> Unit) {
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        text = { Text("导入技能请到助手中心进行。") })
}
