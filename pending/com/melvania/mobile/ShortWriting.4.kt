package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun getBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun getNote(note: MutableState<String>): String {
    return note.value
}

private fun setNote(note: MutableState<String>, s: String) {
    note.value = s
}

private fun getPickedCandidate(pickedCandidate: MutableState<Int?>): Int? {
    return pickedCandidate.value
}

private fun setPickedCandidate(pickedCandidate: MutableState<Int?>, integer: Int?) {
    pickedCandidate.value = integer
}

private fun getRewriteSection(rewriteSection: MutableState<ShortSection>): ShortSection {
    return rewriteSection.value
}

private fun setRewriteSection(rewriteSection: MutableState<ShortSection>, section: ShortSection) {
    rewriteSection.value = section
}

private fun getOperationError(operationError: MutableState<String?>): String? {
    return operationError.value
}

private fun setOperationError(operationError: MutableState<String?>, s: String?) {
    operationError.value = s
}

private fun getWriterDesktop(writerDesktop: MutableState<DesktopAgentState>): DesktopAgentState {
    return writerDesktop.value
}

private fun setWriterDesktop(writerDesktop: MutableState<DesktopAgentState>, state: DesktopAgentState) {
    writerDesktop.value = state
}

private fun getShowWriterPicker(showWriterPicker: MutableState<Boolean>): Boolean {
    return showWriterPicker.value
}

private fun setShowWriterPicker(showWriterPicker: MutableState<Boolean>, value: Boolean) {
    showWriterPicker.value = value
}

private fun getKbItems(kbItems: MutableState<List<ShortKbItem>>): List<ShortKbItem> {
    return kbItems.value
}

private fun setKbItems(kbItems: MutableState<List<ShortKbItem>>, list1: List<ShortKbItem>) {
    kbItems.value = list1
}

private fun getKbTouched(kbTouched: MutableState<Boolean>): Boolean {
    return kbTouched.value
}

private fun setKbTouched(kbTouched: MutableState<Boolean>, value: Boolean) {
    kbTouched.value = value
}

private fun getKbOff(kbOff: MutableState<Boolean>): Boolean {
    return kbOff.value
}

private fun setKbOff(kbOff: MutableState<Boolean>, value: Boolean) {
    kbOff.value = value
}

private fun getKbIds(kbIds: MutableState<Set<String>>): Set<String> {
    return kbIds.value
}

private fun setKbIds(kbIds: MutableState<Set<String>>, set: Set<String>) {
    kbIds.value = set
}

// 运行卡动作（resume / redo / rerun / confirm / 其他视为放弃）：连同备注发给电脑端，成功后清空备注。
private fun shortRunActionsSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    v: DispatchView,
    annId: String,
    note: MutableState<String>,
    action: String,
) {
    // A second tap while a send is in flight is dropped. Busy is set before launching, so the
    // check and the set happen together on the caller's thread.
    if (getBusy(busy)) return
    setBusy(busy, true)
    // Any earlier error is cleared first, so only the result of this send is shown.
    setOperationError(operationError, null)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                sendRedispatchResult(annId, action, getNote(note))
            }
            // A null redispachedTaskId means the server stored the reply but the desktop took no
            // new task. The note is kept in that case, so a retry sends the same text.
            if (result.isNull("redispachedTaskId")) {
                operationError.value = "回复已保存，但电脑端没有接收新的任务。请检查任务状态后重试。"
            } else {
                val msg = when (action) {
                    "resume" -> "电脑端接着做"
                    "rerun" -> "电脑端正在重新执行这一步"
                    "redo" -> "已交给电脑端按意见重做创作卡"
                    "confirm" -> "已确认，电脑端开始写正文"
                    else -> "已放弃这次短篇"
                }
                Snack.show(msg)
                setNote(note, "")
            }
            // Refresh runs whether or not a task was created, but not when the send throws.
            v.refresh()
        } catch (e: Exception) {
            Snack.show("没发出去：" + friendlyError(e), true)
        }
        // Busy is cleared after the try/catch, so both success and a caught failure unlock the
        // buttons.
        setBusy(busy, false)
    }
}

// 选定第 n 个候选并发给电脑端
private fun shortRunActionsSendPick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    v: DispatchView,
    kbOff: MutableState<Boolean>,
    kbTouched: MutableState<Boolean>,
    kbIds: MutableState<Set<String>>,
    annId: String,
    n: Int,
    title: String,
) {
    if (getBusy(busy)) return
    setBusy(busy, true)
    // Any earlier error is cleared first, so only the result of this pick is shown.
    setOperationError(operationError, null)
    scope.launch {
        try {
            // 文笔库：关掉时传「关」；改动过才传所选 id（为空则传「-」）；否则不传
            val kbNote = if (getKbOff(kbOff)) "关" else if (getKbTouched(kbTouched)) {
                getKbIds(kbIds).joinToString(",").ifBlank { "-" }
            } else null
            val result = withContext(Dispatchers.IO) { sendPickResult(annId, n, kbNote) }
            // On a null task id the pick is still saved, but only the inline error appears and no
            // snackbar.
            if (result.isNull("redispachedTaskId")) {
                operationError.value = "选择已保存，但电脑端没有接收新的任务。请检查任务状态后重试。"
            } else {
                Snack.show("已选定《${title}》，电脑端接着写创作卡")
            }
            v.refresh()
        } catch (e: Exception) {
            Snack.show("没发出去：" + friendlyError(e), true)
        }
        setBusy(busy, false)
    }
}

// 把指令发给电脑端处理；失败时把原因写进 operationError，而不是弹提示。
private fun shortRunActionsSendOperation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    v: DispatchView,
    annId: String,
    command: String,
) {
    if (getBusy(busy)) return
    setBusy(busy, true)
    setOperationError(operationError, null)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                sendOperationResult(annId, command)
            }
            if (result.isNull("redispachedTaskId")) {
                operationError.value = "指令已保存，但电脑暂时没有接收。请检查托管电脑后重试。"
            } else {
                Snack.show("已交给电脑处理")
            }
            v.refresh()
        } catch (e: Exception) {
            operationError.value = "没有发出去：" + friendlyError(e)
        }
        setBusy(busy, false)
    }
}
