package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** Observes AppUpdate at app start; pops a dialog when a newer build exists. */
@Composable
fun UpdateDialogHost() {
    // The check and the download both run in this composition-bound scope, so leaving composition
    // cancels them.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    LaunchedEffect(Unit) { AppUpdate.checkAsync(scope) }
    // Auto-install once a download has completed.
    LaunchedEffect(AppUpdate.phase) {
        // Keyed on phase, so install runs each time phase changes to Done, not only the first
        // time.
        if (AppUpdate.phase == AppUpdate.Phase.Done) {
            AppUpdate.install()
        }
    }
    val info = AppUpdate.info ?: return
    val force = info.force
    // Outside taps and back presses only dismiss when the update isn't forced and phase is Idle.
    AlertDialog(
        onDismissRequest = {
            if (!force && AppUpdate.phase == AppUpdate.Phase.Idle) AppUpdate.dismiss()
        },
        confirmButton = {
            TextButton(
                onClick = { AppUpdate.download(scope) },
                enabled = AppUpdate.phase == AppUpdate.Phase.Available,
            ) { Text(if (AppUpdate.phase == AppUpdate.Phase.Failed) "重试" else "立即更新") }
        },
        dismissButton = {
            if (!force && AppUpdate.phase != AppUpdate.Phase.Downloading) {
                // Hidden while downloading, so an in-flight download can't be walked away from
                // through this button.
                TextButton(onClick = { AppUpdate.dismiss() }) { Text("稍后再说") }
            }
        },
        title = { Text("发现新版本 ${info.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                when (AppUpdate.phase) {
                    AppUpdate.Phase.Downloading -> {
                        val p = AppUpdate.progress
                        // A progress of 0 or less shows an indeterminate bar; otherwise p / 100f
                        // maps percent to the bar's 0..1 range, so 45 becomes 0.45.
                        if (p > 0) {
                            androidx.compose.material3.LinearProgressIndicator(
                                progress = { p / 100f },
                                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            )
                        } else {
                            androidx.compose.material3.LinearProgressIndicator(
                                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            )
                        }
                        Text(
                            if (p > 0) "正在下载 $p%" else "正在下载…",
                            color = MelvaNiaTheme.textSecondary,
                        )
                    }
                    AppUpdate.Phase.Failed -> {
                        // A null errorText falls back to a generic network message.
                        Text("下载失败：${AppUpdate.errorText ?: "网络异常"}")
                        Text("可以稍后再试，或到官网手动下载。", color = MelvaNiaTheme.textSecondary)
                    }
                    else -> {
                        Text("当前版本 0.4.27，可更新到 ${info.version}。")
                        if (info.notes.isNotBlank()) {
                            Text(info.notes, color = MelvaNiaTheme.textSecondary)
                        }
                        Text("下载完成后会自动打开安装程序。", color = MelvaNiaTheme.textSecondary)
                    }
                }
            }
        },
        // A force update can't be dismissed by back press or by tapping outside.
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = !force,
            dismissOnClickOutside = !force,
        ),
    )
}
