/*
 * Runs the device management page. On first composition it reads this device's signing key
 * fingerprint once. It loads the list of logged-in devices on entry and again each time tick is
 * bumped. A device is removed through a confirmation dialog that appears whenever confirmTarget is
 * non-null. busyId marks the device whose removal is running, and a successful removal bumps tick,
 * which reloads the list. deviceIcon and devicePlatformLabel match the platform string
 * case-insensitively, and any unknown value falls through to a generic icon or to the raw text.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 设备平台的图标。 */
fun deviceIcon(platform: String): ImageVector = when (platform.lowercase()) {
    "android" -> Icons.Default.PhoneAndroid
    "ios" -> Icons.Default.PhoneIphone
    "windows", "macos", "mac", "linux", "desktop" -> Icons.Default.Computer
    "web" -> Icons.Default.Language
    else -> Icons.Default.Devices
}

/** 设备平台的中文名；不认识的平台原样显示。 */
fun devicePlatformLabel(platform: String): String = when (platform.lowercase()) {
    "android" -> "安卓手机"
    "ios" -> "iPhone"
    "windows" -> "Windows 电脑"
    "macos", "mac" -> "Mac 电脑"
    "linux" -> "Linux 电脑"
    "web" -> "网页"
    "" -> "未知设备"
    else -> platform
}

/** 设备中心：本机签名密钥与已登录的设备，其他设备可移除（确认后）。 */
@Composable
fun DevicesScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet, which is different from an empty list; the when
    // below relies on that difference.
    val devices = remember { mutableStateOf<List<JSONObject>?>(null) }
    val currentId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val fingerprint = remember { mutableStateOf<String?>(null) }
    // Holds the id of the device whose revoke call is running; the finally block clears it whether
    // or not the call succeeds.
    val busyId = remember { mutableStateOf<String?>(null) }
    // The device waiting for confirmation; dismissing, cancelling or confirming the dialog sets it
    // back to null.
    val confirmTarget = remember { mutableStateOf<JSONObject?>(null) }
    // The device list effect is keyed on this counter, so incrementing it reruns the fetch;
    // starting at 0 gives the first load.
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // ref is handed to FingerprintRegistration, and its element is read back after run
        // returns.
        val ref = Ref.ObjectRef<String?>()
        try {
            io { FingerprintRegistration(ref, scope).run() }
            fingerprint.value = ref.element
        } catch (e: Exception) {
            // On failure the prefixed error text takes the fingerprint's place in the key card.
            fingerprint.value = "读取失败：${friendlyError(e)}"
        }
    }
    LaunchedEffect(tick.intValue) {
        try {
            val r = io { Api.devices() }
            val arr = r.optJSONArray("items")
            // A missing items array gives an empty list, and mapNotNull drops any entry that is
            // not an object.
            devices.value = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
            // The server's currentDeviceId is preferred; Api.currentDeviceId() is used only when
            // the response lacks it.
            currentId.value = r.optNullableString("currentDeviceId") ?: Api.currentDeviceId()
            error.value = null
        } catch (e: Exception) {
            // A failed reload keeps the previously loaded list in devices.
            error.value = friendlyError(e)
        }
    }

    PageScaffold("设备管理", onBack = { nav.back() }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GlassCard {
                Text("本机签名密钥", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("批准修改提案时用这把密钥签名，私钥只存于本机。", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                Text(fingerprint.value ?: "读取中…", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
            }
            Text("已登录的设备", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            val list = devices.value
            GlassCard(pad = 0) {
                when {
                    // The error is shown only when no list was ever loaded; after a failed reload
                    // the old list stays on screen.
                    error.value != null && list == null -> Text("读不到设备：${error.value}", Modifier.padding(14.dp), color = MelvaNiaTheme.rose)
                    list == null -> Text("读取中…", Modifier.padding(14.dp), color = MelvaNiaTheme.textMuted)
                    list.isEmpty() -> Text("暂无设备", Modifier.padding(14.dp), color = MelvaNiaTheme.textMuted)
                    else -> list.forEach { d ->
                        val id = d.optString("id")
                        // The first argument flags the device this app is signed in on; the
                        // returned object is invoked immediately to emit the row.
                        DeviceRowContent(id == currentId.value, d.optBoolean("isHost"), id, d, d.optString("platform"), busyId, confirmTarget)()
                    }
                }
            }
        }
    }

    // The dialog sits outside the scaffold, so it overlays the page whenever a removal is awaiting
    // confirmation.
    confirmTarget.value?.let { d ->
        AlertDialog(
            onDismissRequest = { confirmTarget.value = null },
            title = { Text("移除设备") },
            text = { Text("「${d.optString("name", "设备")}」将退出登录，需要重新登录才能再用。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmTarget.value = null
                    val id = d.optString("id")
                    busyId.value = id
                    scope.launch {
                        // By this point the dialog has already closed and busyId is set, so the
                        // row reflects the pending removal while the call runs.
                        try {
                            io { Api.revokeDevice(id) }
                            Snack.show("已移除设备")
                            // Only a successful revoke bumps tick, which reruns the list effect so
                            // the removed device drops out.
                            tick.intValue++
                        } catch (e: Exception) {
                            Snack.show(friendlyError(e), true)
                        } finally {
                            busyId.value = null
                        }
                    }
                }) { Text("移除", color = MelvaNiaTheme.rose) }
            },
            dismissButton = { TextButton(onClick = { confirmTarget.value = null }) { Text("取消") } },
        )
    }
}
