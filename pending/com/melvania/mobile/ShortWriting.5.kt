package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 选择写作助手：云端模型时列出网关模型，否则读取桌面助手状态；有可用助手才弹出选择器。
private fun chooseWriter(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    marker: RunMarker?,
    shortWsId: String,
    writerDesktop: MutableState<DesktopAgentState?>,
    showWriterPicker: MutableState<Boolean>
) {
    // busy blocks a second tap from starting an overlapping load.
    if (busy.value) return
    busy.value = true
    operationError.value = null
    scope.launch {
        try {
            writerDesktop.value = if (marker?.shortCloudModel != null) {
                val models = withContext(Dispatchers.IO) { fetchGatewayModels() }
                DesktopAgentState(
                    true,
                    null,
                    true,
                    true,
                    mobileAgentModels(models).map {
                        // Cloud model ids get the "melvania-cloud-writer/" prefix; the name falls
                        // back to the raw id.
                        DesktopModel(
                            "melvania-cloud-writer/" + it.id,
                            it.displayName ?: it.id,
                            it.description,
                            pricing = it.pricing
                        )
                    },
                    null
                )
            } else {
                parseDesktopAgent(withContext(Dispatchers.IO) { fetchWriterAgent(shortWsId) })
            }
            // The picker opens only with no blockedReason and at least one model; otherwise the
            // blocked reason or a fallback message is shown.
            if (writerDesktop.value?.blockedReason == null && !writerDesktop.value?.models.isNullOrEmpty()) {
                showWriterPicker.value = true
            } else {
                operationError.value = writerDesktop.value?.blockedReason ?: "当前没有可用的写作助手。"
            }
        } catch (e: Exception) {
            operationError.value = "读取助手失败：" + friendlyError(e)
        }
        // Runs after both success and a caught exception, so the button is re-enabled.
        busy.value = false
    }
}

// 按节号找到 "<folder>/节/NN.md" 并在阅读器中打开。
private fun openSection(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    openReader: (String, String, String) -> Unit,
    shortWsId: String,
    section: ShortSection,
    folder: String
) {
    if (busy.value) return
    busy.value = true
    operationError.value = null
    scope.launch {
        try {
            val dir = "$folder/节"
            // Zero-pads to two digits: section 3 gives "03.md", 12 gives "12.md", 123 stays
            // "123.md".
            val name = section.number.toString().padStart(2, '0') + ".md"
            val node = withContext(Dispatchers.IO) { findTreeNode(shortWsId, dir, name) }
                ?: throw ApiException("NOT_FOUND", "暂时没有找到这一节的文件，请刷新后重试")
            openReader(shortWsId, node.optString("id"), node.optString("path"))
        } catch (e: Exception) {
            operationError.value = friendlyError(e)
        }
        busy.value = false
    }
}

// 恢复为知识库条目自带的默认勾选。
private fun selectDefaultKb(
    kb: List<ShortKbItem>,
    kbTouched: MutableState<Boolean>,
    kbOff: MutableState<Boolean>,
    kbIds: MutableState<Set<String>>
) {
    kbTouched.value = true
    // Choosing defaults also turns the knowledge base back on.
    kbOff.value = false
    kbIds.value = kb.filter { it.selected }.map { it.id }.toSet()
}

private fun toggleKb(
    on: Boolean,
    item: ShortKbItem,
    kbTouched: MutableState<Boolean>,
    kbIds: MutableState<Set<String>>
) {
    kbTouched.value = true
    // on is the item's current state, so true removes its id and false adds it; either way
    // kbTouched records a user choice.
    kbIds.value = if (on) kbIds.value - item.id else kbIds.value + item.id
}

@Composable
fun ShortEntryCard(onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.primary.copy(alpha = 0.28f))
    ) {
        Text("短篇写作", modifier = Modifier.padding(16.dp))
    }
}
