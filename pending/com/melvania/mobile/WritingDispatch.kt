package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException

/**
 * Remote writing jobs sent from the phone.
 *
 * A job is created as a task annotation on an existing text file in the
 * workspace (the carrier), which the desktop agent then claims and runs.
 * [pickCarrier] finds the carrier file, [dispatch] creates the annotation and
 * [status] polls it.
 */
object WritingDispatch {

    /**
     * Build the full instruction body for a job: a header line, the rules about
     * the carrier file, the trimmed request and, when a job spec is given, its
     * marker.
     */
    @Throws(JSONException::class)
    fun jobBody(
        kind: WritingJobKind,
        bookTitle: String,
        jobTitle: String,
        carrier: JobCarrier,
        prompt: String,
        job: WritingJobSpec? = null,
    ): String = buildString {
        // With a job spec the body ends with its marker; without one the body
        // stays a plain instruction.
        appendLine("【写作任务 · ${kind.label}】《$bookTitle》$jobTitle")
        // The carrier only exists because the task has to hang off some file;
        // the body names it and forbids editing it or any existing chapter.
        appendLine("这是作者在手机上下发的一次性写作任务，请在这个空间的文件夹里直接执行，不要再向作者提问。")
        // Only the file name is shown, not its folder path.
        append("这条任务挂在「${carrier.path.substringAfterLast('/')}」上，只是因为任务必须落在一个文件上——")
        appendLine("不要修改这个文件，也不要改动任何已有的正文章节；只创建或覆盖下面点名的结果文件。")
        appendLine()
        append(prompt.trim())
        job?.let {
            appendLine()
            appendLine()
            append(WritingJobs.marker(it))
        }
    }

    /**
     * Pick a carrier: prefer the given chapter, then the highest-numbered scanned
     * chapter, then the first non-empty text file found breadth-first in the tree
     * (at most 12 folders). Runs IO.
     */
    suspend fun pickCarrier(wsId: String, preferChapter: Int?): JobCarrier? = withContext(Dispatchers.IO) {
        val scan = ChapterInference.scanFiles(wsId)
        // If the preferred chapter is not in the scan, this falls back to the highest chapter
        // number.
        val pick = preferChapter?.let { scan[it] } ?: scan.values.maxByOrNull { it.ch }
        if (pick != null) return@withContext JobCarrier(pick.nodeId, pick.path)

        // No scanned chapter — find any text file in the tree.
        val queue = ArrayDeque<String>().apply { add("") }
        // Hops counts listed folders, not depth, so at most 12 children calls are made.
        var hops = 0
        while (queue.isNotEmpty() && hops < 12) {
            val dir = queue.removeFirst(); hops += 1
            val arr = Api.children(wsId, dir)
            val subdirs = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                val isDir = n.optBoolean("isDir") || n.optString("type") == "dir"
                val name = n.optString("name")
                if (isDir) {
                    if (!name.startsWith(".")) subdirs.add(n.optString("path"))
                } else if (isTextFileName(name) && !name.startsWith(".")) {
                    // A missing size reads as 0, so such files are skipped.
                    if (n.optLong("size", 0) > 0) return@withContext JobCarrier(n.optString("id"), n.optString("path"))
                }
            }
            // Subfolders are queued only after the whole folder is scanned, which keeps the search
            // breadth-first.
            queue.addAll(subdirs)
        }
        null
    }

    /**
     * Dispatch a built job to the host as a task annotation on [carrier].
     * Returns the annotation's ids and whether the host is online. Runs IO;
     * throws [ApiException] `NOT_DISPATCHED` when no agent task was created.
     */
    suspend fun dispatch(
        wsId: String,
        kind: WritingJobKind,
        bookTitle: String,
        jobTitle: String,
        prompt: String,
        carrier: JobCarrier,
        model: String,
        job: WritingJobSpec? = null,
    ): DispatchedJob = withContext(Dispatchers.IO) {
        val body = jobBody(kind, bookTitle, jobTitle, carrier, prompt, job)
        val res = Api.createAnnotation(
            nodeId = carrier.nodeId,
            lineStart = 0,
            lineEnd = 0,
            body = body,
            task = true,
            intent = "normal",
            labels = listOf("写作任务", kind.label),
            source = "desktop",
            desktopModel = model,
        )
        // The response wraps the annotation object in an `annotation` field.
        val ann = res.optJSONObject("annotation") ?: res
        // Whether the job was dispatched depends only on an agentTask object in the response, not
        // on the annotation having been created.
        val dispatched = res.optJSONObject("agentTask") != null
        if (!dispatched) {
            // An empty skip reason becomes null, so the message falls back to the generic retry
            // hint.
            val why = agentSkipLabel(ann.optString("agentSkippedReason").ifEmpty { null })
            throw ApiException("NOT_DISPATCHED", "任务没有交给电脑端" + (why?.let { "：$it" } ?: "，请稍后重试"))
        }
        // If the response has no hostOnline field, the host is treated as online.
        DispatchedJob(ann.optString("id"), ann.optString("shortId"), res.optBoolean("hostOnline", true))
    }

    /**
     * Poll a job once: load the annotation, take the last non-blank agent reply
     * and derive the status from both.
     */
    suspend fun status(annotationId: String): JobStatus = withContext(Dispatchers.IO) {
        val res = Api.annotation(annotationId)
        val a = AnnotationInfo(res)
        val replies = res.optJSONArray("replies") ?: JSONArray()
        var lastAgent: String? = null
        for (i in 0 until replies.length()) {
            val r = ReplyInfo(replies.getJSONObject(i))
            // The loop keeps overwriting, so the last non-blank agent reply wins.
            if (r.authorKind == "agent" && r.body.isNotBlank()) lastAgent = r.body.trim()
        }
        statusOf(a, lastAgent)
    }

    /**
     * Pure core of [status]: the phase + display summary from an annotation and
     * its last agent reply.
     */
    fun statusOf(a: AnnotationInfo, lastAgentReply: String?): JobStatus {
        // The reply is stripped by WritingJobs.strip and cut to 240 characters for the summary,
        // while the unstripped reply is still passed through as lastAgentReply.
        val summary = summaryFrom(a, lastAgentReply?.let { WritingJobs.strip(it)?.take(240) })
        return summary.copy(
            lastAgentReply = lastAgentReply,
            agentTaskId = a.agentTaskId,
            agentStatus = a.agentStatus,
        )
    }

    /**
     * Order matters here. A waiting annotation wins over any agent status, and a pending
     * annotation with a succeeded task must be caught before the generic succeeded case, which
     * would otherwise report it as done.
     */
    private fun summaryFrom(a: AnnotationInfo, summaryFromAgentReply: String?): JobStatus {
        if (a.status == "waiting_user") return JobStatus(JobPhase.WAITING, "助手在等你回复", summaryFromAgentReply)
        // A succeeded task on a still-pending annotation: the instruction was
        // saved but has to be dispatched again.
        if (a.status == "pending" && a.agentStatus == "succeeded") {
            return JobStatus(JobPhase.WAITING, "指令已保存，等待重新下发", "请检查电脑是否在线，然后重试。")
        }
        // This has to come before the plain queued case, so a retry after an error shows the error
        // and not just "queued".
        if (a.agentStatus == "queued" && !a.agentError.isNullOrBlank()) {
            return JobStatus(JobPhase.QUEUED, "上一次没做成，排队等自动重试", assistantDisplayText(a.agentError))
        }
        return when {
            a.agentStatus == "queued" -> JobStatus(JobPhase.QUEUED, "已下发，等电脑端领取")
            a.agentStatus == "claimed" || a.agentStatus == "running" -> JobStatus(JobPhase.RUNNING, "电脑端处理中")
            a.agentStatus == "succeeded" || a.status == "resolved" ->
                JobStatus(JobPhase.DONE, "电脑端已完成", summaryFromAgentReply)
            a.agentStatus == "failed" || a.agentStatus == "dead" || a.agentStatus == "cancelled" || a.status == "rejected" -> {
                // Only a cancelled agent status gets the cancel label; a rejected annotation
                // counts as failed.
                val label = if (a.agentStatus == "cancelled") "任务已取消" else "任务失败"
                JobStatus(JobPhase.FAILED, label, a.agentError?.let { assistantDisplayText(it) } ?: agentStatusLabel(a.agentStatus))
            }
            else -> JobStatus(JobPhase.QUEUED, "已下发，等电脑端领取")
        }
    }
}
