package com.melvania.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.Node
import com.melvania.stub.Workspace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Annotation detail and task dispatch, from the app's start against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class AnnotationsTest : AppTest() {
    /**
     * Both are set by start, and reading either before start throws.
     */
    private lateinit var ws: Workspace
    private lateinit var chapter: Node

    /** Signs in with a book of one chapter. */
    private fun start() {
        val me = server.auth.addAccount(EMAIL, PASSWORD, "青羽")
        ws = server.workspaces.create(me, "长夜")
        chapter = server.nodes.writeText(ws.id, "正文/第1章 开端.md", "风起\n夜色压城\n灯火一盏\n他推门而入\n")
        login()
        waitForHomeLoaded()
    }

    private fun annotate(body: String, agent: Boolean = false): String =
        Api.createAnnotation(chapter.id, 2, 3, body, agent, null, null, if (agent) "desktop" else null, null).getString("id")

    /** As a tap on a notification about the annotation. */
    private fun open(annId: String) {
        // Sets the activity's notificationTarget on the main thread once idle. Because it then
        // waits for 把这两行写紧, open only suits annotations with that body.
        compose.runOnIdle { compose.activity.notificationTarget = "annotation:$annId" }
        waitForText("把这两行写紧")
    }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test fun annotationOpenedFromHomeShowsQuoteRepliesAndEvents() {
        start()
        val id = annotate("把这两行写紧")
        server.annotations.desktopReply(id, "已改成短句")
        compose.onNodeWithText("我的批注").performClick()
        waitForText("把这两行写紧")
        compose.onNodeWithText("把这两行写紧").performClick()
        // The detail quotes the annotated chapter line.
        waitForText("夜色压城")
        waitForText("已改成短句")
        menu("查看事件")
        waitForText("创建了批注")
    }

    @Test fun replyAppearsInTimeline() {
        start()
        open(annotate("把这两行写紧"))
        compose.onNode(hasSetTextAction()).performTextInput("第三行也一起改")
        // The send control is found as a clickable sibling of the text field with no content
        // description, which sets it apart from icon buttons.
        compose.onNode(hasClickAction() and hasAnySibling(hasSetTextAction()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        waitForText("作者 / 审阅者")
        compose.onNodeWithText("第三行也一起改").assertExists()
    }

    @Test fun orphanedAnnotationIsReanchored() {
        start()
        val id = annotate("把这两行写紧")
        server.nodes.writeText(ws.id, chapter.path, "风起\n另起一段\n灯火两盏\n他推门而入\n")
        open(id)
        waitForText("原文位置已失效")
        compose.onNodeWithText("开始行").performTextInput("3")
        compose.onNodeWithText("结束行").performTextInput("4")
        compose.onNodeWithText("重新锚定").performClick()
        waitForText("已重新锚定到新的位置")
        val a = server.annotations[id]!!
        assertEquals(3 to 4, a.startLine to a.endLine)
        assertEquals("anchored", a.anchorStatus)
    }

    @Test fun statusIsChangedFromTheEditForm() {
        start()
        val id = annotate("把这两行写紧")
        open(id)
        menu("编辑")
        compose.onNodeWithText("已解决").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil { server.annotations[id]!!.status == "resolved" }
        // The form closing shows the save went through before 已解决 is looked for on the detail.
        compose.waitUntilDoesNotExist(hasText("保存"))
        waitForText("已解决")
    }

    @Test fun deletingReturnsToHome() {
        start()
        val id = annotate("把这两行写紧")
        open(id)
        menu("删除")
        compose.onAllNodesWithText("删除").onFirst().performClick()
        waitForText("我的批注")
        assertNull(server.annotations[id])
    }

    @Test fun runningTaskIsCancelled() {
        start()
        server.agent.registerDesktop(ws, "书房电脑", listOf("m1" to "云端助手 A"))
        val id = annotate("把这两行写紧", agent = true)
        val task = server.annotations[id]!!.agentTaskId!!
        // Once the desktop claims the task, the detail offers 取消任务.
        server.agent.claim(task)
        open(id)
        waitForText("取消任务")
        compose.onNodeWithText("取消任务").performClick()
        waitForText("云端助手任务已停止")
        assertEquals("cancelled", server.agent.tasks[task]!!.status)
    }

    @Test fun dispatchedJobReachesDoneWithTheDesktopsResult() {
        start()
        server.agent.registerDesktop(ws, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("写作").performClick()
        waitForText("《长夜》")
        compose.onNodeWithText("选题雷达").performScrollTo().performClick()
        waitForText("云端助手 A")
        compose.onNodeWithText("交给电脑端执行").performScrollTo().performClick()
        waitForText("已下发，等电脑端领取")
        // Dispatch creates exactly one task, backed by an annotation on the chapter that carries
        // the job.
        val task = server.agent.tasks.values.single()
        val job = server.annotations[task.annotationId]!!
        assertEquals(chapter.id, job.fileId)
        server.agent.claim(task.id)
        server.agent.progress(task.id, "正在比对题材")
        waitForText("正在比对题材")
        // The desktop writes its result as JSON at the path named in the job body, which the panel
        // shows as 《雪夜来客》· 悬疑.
        server.nodes.writeText(ws.id, WritingJobs.radarPath(job.body)!!, "{\"candidates\":[{\"title\":\"雪夜来客\",\"genre\":\"悬疑\"}]}")
        server.annotations.desktopReply(task.annotationId, "选题完成：一个方向")
        server.agent.finish(task.id)
        // Waits up to 20 s for the panel to reach the finished state.
        waitForText("电脑端已完成", 20_000)
        waitForText("《雪夜来客》· 悬疑")
        compose.onNodeWithText("查看结果").performScrollTo().performClick()
        waitForText("选题完成：一个方向")
    }
}
