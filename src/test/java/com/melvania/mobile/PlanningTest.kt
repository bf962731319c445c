/*
 * Runs the book planning screens end to end against the test server. openPlan seeds one account,
 * one local book and one chapter, signs in and opens the plan. Tests that involve the desktop then
 * act as it themselves, in this order: claim the task, write the expected file into the workspace,
 * reply on the task's annotation, and finish the task. Each test ends by checking the plan, node
 * or annotation records on the server.
 */
package com.melvania.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.Workspace
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

// A 320dp phone, as WritingTest explains: text fields in dialogs never idle at 411dp.
@Config(qualifiers = "w320dp-h891dp")
class PlanningTest : AppTest() {
    /**
     * Set by openPlan, so it can be read only after openPlan has run.
     */
    private lateinit var ws: Workspace

    /** Signs in as the owner of one local book and opens its plan from the book home. */
    private fun openPlan(seed: (Workspace) -> Unit = {}) {
        val me = server.auth.addAccount("plan@example.com", PASSWORD, "书虫")
        ws = server.workspaces.create(me, "雪夜", "local")
        server.nodes.writeText(ws.id, "正文/第002章_夜路.md", "# 第2章 夜路\n\n车灯\n")
        // The seed runs after the workspace exists but before login, so whatever it adds (a plan,
        // a desktop, a knowledge base) is already there when the app first loads.
        seed(ws)
        login("plan@example.com")
        // Waiting for the home screen first makes sure the writing tab is present before it is
        // tapped.
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        waitForText("《雪夜》")
        compose.onNodeWithText("规划").performScrollTo().performClick()
    }

    /**
     * Scrolls before clicking, because on this short page a button can sit below the visible area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun startingAPlanShowsStepOne() {
        openPlan()
        waitForText("这本书还没有规划")
        click("开始")
        waitForText("第 1 步 · 定位")
        // Starting the plan must create exactly one plan, and it must belong to this book.
        assertEquals(ws.id, server.plans.all.single().workspaceId)
    }

    @Test fun aStepDispatchedToTheDesktopIsReadAndAdopted() {
        openPlan { server.plans.start(it.id, "雪夜") }
        // Once a desktop offering a model is registered, the dispatch button becomes available;
        // the test waits for the model's name to appear.
        server.agent.registerDesktop(ws, "书房电脑", listOf("m1" to "云端助手 A"))
        waitForText("云端助手 A")
        click("下发给电脑端生成本步")
        waitForText("已下发，等电脑端领取")
        val task = server.agent.tasks.values.single()
        server.agent.claim(task.id)
        // The result is written to the step-1 path that planResultPath gives for index 0.
        server.nodes.writeText(ws.id, "立项规划/第1步-定位.md", "都市悬疑，夜班司机\n")
        server.annotations.desktopReply(task.annotationId, "定位写好了")
        server.agent.finish(task.id)
        waitForText("「定位」的产物", 20_000)
        // The finished job's snack sits over the bottom of the page until it goes.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("云端助手已处理完成", substring = true).fetchSemanticsNodes().isEmpty() }
        click("采纳")
        waitForText("「定位」已保存到设定集，进入下一步")
        val plan = server.plans.all.single()
        // Adopting moves the step from 0 to 1 and stores the text without its trailing newline.
        assertEquals(1, plan.step)
        assertEquals("都市悬疑，夜班司机", plan.products["positioning"])
    }

    @Test fun aFinishedStepCanBeRewound() {
        // Steps are zero-based, so step = 2 is shown as 第 3 步.
        openPlan { server.plans.start(it.id, "雪夜", step = 2) }
        waitForText("第 3 步 · 世界观")
        // onFirst is used because the step's title appears more than once on the page.
        compose.onAllNodesWithText("定位").onFirst().performClick()
        waitForText("回退到第 1 步重做")
        compose.onNodeWithText("回退重做").performClick()
        waitForText("已回退到「定位」")
        // Rewinding sets the plan's step back to 0.
        assertEquals(0, server.plans.all.single().step)
    }

    @Test fun theAdoptedOpeningLandsAsChapterOne() {
        // Step 8 is the ninth and last step under the default total of 9.
        openPlan { server.plans.start(it.id, "雪夜", step = 8); server.workspaces.attachHost(it, "书房电脑") }
        waitForText("第 9 步 · 开篇第一章")
        click("手动填写")
        compose.onNodeWithText("产物").performTextInput("雪落无声，车停在桥头。")
        click("采纳为第 1 章")
        waitForText("第一章已写入 正文/第001章_开篇.md", 20_000)
        // Adopting the last step leaves the plan at step 9, one past the last index.
        assertEquals(9, server.plans.all.single().step)
        // The saved chapter gets a "# 第1章 开篇" heading and a blank line before the entered text.
        assertEquals("# 第1章 开篇\n\n雪落无声，车停在桥头。", server.nodes.find(ws.id, "正文/第001章_开篇.md")!!.text)
    }

    @Test fun aPlanningStepIsEditedAndSavedInTheReview() {
        // Step 9 means every step is done, so the review lists the step whose positioning product
        // is set here.
        openPlan { server.plans.start(it.id, "雪夜", step = 9).products["positioning"] = "都市悬疑"; server.workspaces.attachHost(it, "书房电脑") }
        waitForText("定位 · 已有内容")
        compose.onAllNodesWithText("修改").onFirst().performScrollTo().performClick()
        waitForText("规划内容")
        compose.onNodeWithText("规划内容").performTextClearance()
        compose.onNodeWithText("规划内容").performTextInput("都市悬疑，双线叙事")
        click("保存")
        waitForText("已保存规划、设定集和规划文件", 20_000)
        assertEquals("都市悬疑，双线叙事", server.plans.all.single().products["positioning"])
        // Saving in the review also writes the step's plan file.
        assertNotNull(server.nodes.find(ws.id, "立项规划/第1步-定位.md"))
    }

    @Test fun theBlueprintStartFormIsSentAndOneFieldIsRedone() {
        openPlan { server.agent.registerDesktop(it, "书房电脑", listOf("m1" to "云端助手 A")) }
        click("蓝图规划")
        waitForText("书房电脑 · Windows 电脑")
        click("打开蓝图规划")
        // The desktop answers each blueprint action by writing the blueprint file and waiting again.
        fun desktopShows(json: String): JSONObject {
            // Calling waitForIdle inside the poll lets the app's coroutines run until they queue
            // the next task.
            compose.waitUntil(20_000) { compose.waitForIdle(); server.agent.tasks.values.any { it.status == "queued" } }
            val task = server.agent.tasks.values.single { it.status == "queued" }
            server.agent.claim(task.id)
            server.nodes.writeText(ws.id, "写作任务/蓝图规划-手机-${task.annotationId}.json", json)
            server.annotations.desktopReply(task.annotationId, "蓝图已更新 ${server.agent.tasks.size}")
            server.agent.finish(task.id, annotationStatus = "waiting_user")
            // Reads back the phone's latest command on this annotation and returns its JSON, or an
            // empty object if there is none.
            val sent = server.annotations[task.annotationId]!!.replies.lastOrNull { it.getString("body").startsWith("【蓝图规划】") }
            return JSONObject(sent?.getString("body")?.removePrefix("【蓝图规划】") ?: "{}")
        }
        // The first answer only marks the blueprint as applicable, which brings up the start form.
        desktopShows("{\"applicable\":{\"ok\":true}}")
        waitForText("选择蓝图起点")
        compose.onNodeWithText("题材").performScrollTo().performTextInput("悬疑")
        compose.onNodeWithText("故事开头").performScrollTo().performTextInput("夜班司机在雪夜载到一位不该存在的乘客。")
        // The finished job's snack covers the bottom of the page, where the button is scrolled to.
        compose.onNodeWithText("生成蓝图").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        val start = desktopShows("{\"applicable\":{\"ok\":true},\"blueprint\":{\"fields\":{\"premise\":{\"value\":\"雪夜载客\",\"origin\":\"assistant\"}}}}")
        // Length and channel are not typed by the test, so 50 and the channel must come from the
        // form's defaults; only the genre is typed.
        assertEquals(listOf("blueprint_start", 50, "男频", "悬疑"), listOf(start.get("type"), start.get("length"), start.get("channel"), start.get("genre")))
        waitForText("故事核心 · 助手补全")
        click("重做")
        compose.onNodeWithText("重做说明").performTextInput("更冷一些")
        // onLast picks the dialog's confirm button, which shares its text with the field's redo
        // button.
        compose.onAllNodesWithText("重做").onLast().performClick()
        val redo = desktopShows("{\"applicable\":{\"ok\":true},\"blueprint\":{\"fields\":{}}}")
        // The redo names premise, the one field that the previous answer filled in, along with the
        // typed note.
        assertEquals(listOf("redo", "premise", "更冷一些"), listOf(redo.get("action"), redo.get("key"), redo.get("note")))
    }

    @Test fun thePlanContextIsSavedWithALibraryAndDecisions() {
        var baseId = ""
        // The seed saves the new base's id so the assertion below can compare against it.
        openPlan { server.plans.start(it.id, "雪夜"); baseId = server.knowledge.addBase(it.ownerId, "夜路资料") }
        waitForText("本书资料与讨论结论")
        click("本书资料与讨论结论")
        waitForText("夜路资料")
        // With one base on the page, the first toggleable node is the one that selects it.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("已确认结论与替换").performTextInput("主角不会开枪")
        click("保存并重新生成")
        waitForText("本书资料与讨论结论已保存", 20_000)
        val plan = server.plans.all.single()
        assertEquals(listOf(listOf(baseId), "主角不会开枪"), listOf(plan.referenceBaseIds, plan.decisions))
    }

    @Test fun theAnchorCardJobIsSentAndItsCardRead() {
        openPlan { server.plans.start(it.id, "雪夜", step = 2); server.agent.registerDesktop(it, "书房电脑", listOf("m1" to "云端助手 A")) }
        waitForText("第 3 步 · 世界观")
        click("交给电脑端生成 / 修订锚点卡")
        // Polls until the app has sent the job, running the UI each time.
        compose.waitUntil(20_000) { compose.waitForIdle(); server.agent.tasks.isNotEmpty() }
        val task = server.agent.tasks.values.single()
        val body = server.annotations[task.annotationId]!!.body
        // The job body begins with the anchor-card header and the book title and carries
        // "kind":"anchor".
        assertEquals(true, body.startsWith("【写作任务 · 锚点卡】《雪夜》") && body.contains("\"kind\":\"anchor\""))
        server.agent.claim(task.id)
        server.nodes.writeText(ws.id, "立项规划/锚点卡.md", "底线：主角不杀人\n")
        server.annotations.desktopReply(task.annotationId, "锚点卡已写好")
        server.agent.finish(task.id)
        click("查看 ›")
        // Viewing the card reads the file the desktop wrote.
        waitForText("底线：主角不杀人", 20_000)
    }
}
