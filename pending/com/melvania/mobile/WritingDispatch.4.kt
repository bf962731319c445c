package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun setAskRevoke(askRevoke: MutableState<SessionSlot?>, slot: SessionSlot?) {
    askRevoke.value = slot
}

private fun phaseNow(phaseNow: State<JobPhase>): JobPhase = phaseNow.value

/**
 * 投递一条写作任务：先拿提示词和任务规格，再挑一个已有文档当载体，
 * 一个都没有时新建一份任务 MD 兜底，最后下发并记下批注 ID。
 */
private fun dispatchPanelSend(
    canSend: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    buildPrompt: suspend () -> String?,
    buildJob: ((String?) -> WritingJobSpec?)?,
    engineKind: Boolean,
    wsId: String,
    preferChapter: Int?,
    kind: WritingJobKind,
    bookTitle: String,
    jobTitle: String,
    localTask: Boolean,
    cloudTask: Boolean,
    jobKey: String,
    engineModel: MutableState<String?>,
    modelKey: MutableState<String?>,
    desktop: MutableState<DesktopAgentState?>,
    notified: MutableState<Boolean>,
    annId: MutableState<String?>,
    status: MutableState<JobStatus?>,
) {
    if (!canSend) return
    // Busy is set before the launch, so a second tap is blocked immediately.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val prompt = buildPrompt()
            // The early return skips the busy reset at the end, so it has to be cleared here.
            if (prompt.isNullOrBlank()) {
                busy.value = false
                return@launch
            }
            // With the engine kind, the spec gets the engine model again through withModel, but
            // only if it accepts a model.
            val spec = buildJob?.invoke(if (engineKind) engineModel.value else modelKey.value)?.let {
                if (engineKind && it.acceptsModel) it.withModel(engineModel.value) else it
            }
            // A missing job builder is allowed and leaves the spec null. A builder that returns
            // null means the choices are incomplete.
            if (buildJob != null && spec == null) {
                throw ApiException("INVALID_JOB", "请选择可用的助手并填写完整的任务内容")
            }
            val carrier = WritingDispatch.pickCarrier(wsId, preferChapter) ?: run {
                // 知识库里还没有可用文档：新建一份任务 MD 作为载体
                val path = "写作任务/手机任务-" + System.currentTimeMillis() + ".md"
                val created: JSONObject = withContext(Dispatchers.IO) {
                    Api.createMarkdownFile(wsId, path)
                }
                // A blank nodeId counts as missing. The file already exists, so a retry makes
                // another one because the millisecond timestamp gives a new path.
                val nodeId = created.optString("nodeId").takeIf { it.isNotBlank() }
                    ?: throw ApiException("NO_CARRIER", "手机任务文件已创建，请稍后重试连接。")
                JobCarrier(nodeId, path)
            }
            // 本地/云端任务不带模型；否则依次取引擎模型、选中的模型、桌面端默认模型
            val model = if (!localTask && !cloudTask) {
                (if (engineKind) engineModel.value else null)
                    ?: modelKey.value
                    ?: desktop.value?.defaultKey
            } else {
                null
            }
            val job = WritingDispatch.dispatch(wsId, kind, bookTitle, jobTitle, prompt, carrier, model, spec)
            Api.rememberDispatchedJob(jobKey, job.annotationId)
            notified.value = false
            annId.value = job.annotationId
            status.value = JobStatus(
                JobPhase.QUEUED,
                if (job.hostOnline) "已下发，等电脑端领取"
                else "已下发：电脑当前不在线，开机后会自动执行",
            )
        } catch (e: Exception) {
            // Any failure becomes a readable message, and busy is still cleared afterwards.
            error.value = friendlyError(e)
        }
        busy.value = false
    }
}
