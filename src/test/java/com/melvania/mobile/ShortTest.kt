/*
 * Drives the short-story screens against the test server. start() creates a host book space with a
 * desktop offering one assistant, plus one local workspace and profile per short, then signs in
 * and opens the short list. dispatch() hands a short to the desktop and returns its task id.
 * answer() then acts as the desktop, replying with a run marker and finishing the task. Tests
 * check the profiles, annotations and tasks on the server, and one checks an exported file.
 */
package com.melvania.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.Account
import com.melvania.stub.Workspace
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

// 320dp phone, as in WritingTest.
@Config(qualifiers = "w320dp-h891dp")
class ShortTest : AppTest() {
    /**
     * Set by start(), and used later to add knowledge bases to this account.
     */
    private lateinit var me: Account
    /**
     * The space whose desktop receives every short job; set by start().
     */
    private lateinit var host: Workspace

    /** Signs in with a hosted book space (its desktop offers one assistant) and the given short stories. */
    private fun start(vararg shorts: Pair<String, JSONObject>, madeHere: Boolean = false): List<Workspace> {
        me = server.auth.addAccount("short@example.com", PASSWORD, "短篇作者")
        host = server.workspaces.create(me, "书房", "local")
        server.agent.registerDesktop(host, "书房电脑", listOf("m1" to "助手 A"))
        // Each short gets its own workspace and a non-book profile whose settings hold the meta as
        // a JSON string.
        val made = shorts.map { (title, meta) ->
            server.workspaces.create(me, title, "local").also { ws ->
                server.books.profiles[ws.id] = JSONObject().put("workspaceId", ws.id).put("isBook", false).put("title", title)
                    .put("updatedAt", 1L).put("settings", JSONObject().put("short", meta.toString()))
                // Records the short as made on this phone, which is what lets the removal test
                // remove it at once.
                if (madeHere) Api.rememberShortRecord(ws.id, title, meta.toString())
            }
        }
        login("short@example.com")
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        compose.onNodeWithText("短篇写作").performScrollTo().performClick()
        waitForText("我的短篇")
        return made
    }

    private fun meta(words: Int = 8000, folder: String = "") =
        JSONObject().put("idea", "雪夜里来了客人").put("targetWords", words).put("folder", folder)

    /** Opens a short's card and hands it to the desktop; returns the job's task. */
    private fun dispatch(title: String, label: String = "连接创作进度"): String {
        compose.onNodeWithText("《$title》").performScrollTo().performClick()
        // The panel sends once the host's desktop has been read.
        waitForText("书房电脑 · ")
        // Polls until the job's task exists, then returns the last task, which is the one just
        // created.
        tap(label)
        compose.waitUntil(30_000) { server.agent.tasks.isNotEmpty() }
        waitForText("已下发")
        return server.agent.tasks.values.last().id
    }

    /** The desktop answers the job with a run marker and ends its task, leaving the annotation in [status]. */
    private fun answer(taskId: String, marker: JSONObject, status: String, text: String = "进度已更新") {
        val t = server.agent.tasks.getValue(taskId)
        server.agent.claim(taskId)
        // The run marker is embedded in an HTML comment after the reply text.
        server.annotations.desktopReply(t.annotationId, "$text\n<!--melvania-run $marker-->")
        server.agent.finish(taskId, annotationStatus = status)
    }

    /** Taps a button by its semantics: low on this 320dp phone a touch misses it. */
    private fun tap(text: String) {
        // Waits for an enabled node with this text first, because the button may still be disabled
        // or absent.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and isEnabled()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun listShowsTheAccountsShortStoriesButNotRemovedOnes() {
        start("雪夜来客" to meta(12000), "旧稿" to meta().put("removed", true))
        waitForText("《雪夜来客》")
        compose.onNodeWithText("12 千字 · 10 节").assertExists()
        // The removed short must not be shown, and the count in the header leaves it out.
        compose.onAllNodesWithText("《旧稿》").assertCountEquals(0)
        compose.onNodeWithText("我的短篇（1）").assertExists()
    }

    @Test fun creatingAShortMakesItsSpaceProfileAndJob() {
        start()
        waitForText("还没有短篇")
        // The top bar: back, then「+」.
        compose.onAllNodes(hasClickAction())[1].performClick()
        waitForText("新建短篇")
        compose.onNodeWithText("题目").performTextInput("雪夜来客")
        compose.onNodeWithText("悬疑").performScrollTo().performClick()
        tap("发起短篇")
        waitForText("《雪夜来客》")
        val ws = server.workspaces.all.values.single { it.name == "雪夜来客" }
        val short = JSONObject(server.books.profiles.getValue(ws.id).getJSONObject("settings").getString("short"))
        // Picking the 悬疑 genre stores genreId suspense, and the folder defaults to 短篇/ followed by
        // the title.
        assertEquals("suspense", short.getString("genreId"))
        assertEquals("短篇/雪夜来客", short.getString("folder"))
        val task = dispatch("雪夜来客", "交给电脑端开始写")
        val job = server.annotations[server.agent.tasks.getValue(task).annotationId]!!
        // The job is filed in the host space, and its body names the short's own workspace.
        assertEquals(host.id, job.workspaceId)
        assertEquals(ws.id, WritingJobs.shortWorkspaceId(job.body))
        assertEquals("short", WritingJobs.jobKind(job.body))
    }

    @Test fun desktopProgressAndManuscriptAreReadAndASectionExported() {
        // Destructuring keeps only the first workspace that was created.
        val (ws) = start("雪夜来客" to meta(folder = "短篇/雪夜来客"))
        waitForText("《雪夜来客》")
        val task = dispatch("雪夜来客")
        server.agent.claim(task)
        server.agent.progress(task, "正在写第 1 节")
        waitForText("正在写第 1 节")
        server.nodes.writeText(ws.id, "短篇/雪夜来客/成稿.md", "雪落了一夜，客人没有走。")
        server.nodes.writeText(ws.id, "短篇/雪夜来客/节/01.md", "## 第 1 节 开门\n\n门外站着一个人。")
        val done = JSONObject().put("state", "done").put("done", 1).put("total", 1).put("shortFolder", "短篇/雪夜来客")
            .put("shortSections", org.json.JSONArray().put(JSONObject().put("number", 1).put("title", "开门")))
        answer(task, done, "resolved", "写完了")
        waitForText("已完成")
        tap("看成稿")
        waitForText("雪落了一夜，客人没有走。")
        tap("导出分节")
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://docs/short.txt")
        // Registers out as the stream behind the target URI, then answers the app's document
        // request with that URI so the export writes into out.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, out)
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(30_000) { shadow.peekNextStartedActivityForResult() != null }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(target))
        waitForText("纯正文已导出")
        // Only the section body is exported: the heading line is gone and a newline ends the text.
        assertEquals("门外站着一个人。\n", out.toString("UTF-8"))
    }

    @Test fun redoAndConfirmReachTheDesktopAsCommands() {
        start("雪夜来客" to meta())
        waitForText("《雪夜来客》")
        val task = dispatch("雪夜来客")
        val annId = server.agent.tasks.getValue(task).annotationId
        val review = JSONObject().put("state", "review").put("done", 1).put("total", 3)
            .put("actions", org.json.JSONArray(listOf("confirm", "redo")))
        answer(task, review, "waiting_user", "创作卡写好了")
        waitForText("创作卡已生成，等你确认")
        compose.onNodeWithText("其它想法").performScrollTo().performTextInput("节奏再快一点")
        tap("重做")
        waitForText("已交给电脑端按意见重做创作卡")
        val replies = server.annotations[annId]!!.replies
        // A redo is sent as a reply on the same annotation, with the typed note after the command.
        assertEquals("【短篇】重做：节奏再快一点", replies.last().getString("body"))
        answer(server.agent.tasks.values.last().id, review, "waiting_user", "按意见重做了")
        waitForText("按意见重做了")
        tap("确认")
        waitForText("已确认，电脑端开始写正文")
        assertEquals("【短篇】确认", server.annotations[annId]!!.replies.last().getString("body"))
        // Three tasks in all: the first dispatch, the redo, and the confirm.
        assertEquals(3, server.agent.tasks.size)
    }

    @Test fun afterConfirmTheCardFollowsTheDesktop() {
        start("雪夜来客" to meta())
        waitForText("《雪夜来客》")
        val review = JSONObject().put("state", "review").put("done", 1).put("total", 3).put("actions", org.json.JSONArray(listOf("confirm", "redo")))
        answer(dispatch("雪夜来客"), review, "waiting_user", "创作卡写好了")
        tap("确认")
        waitForText("已确认，电脑端开始写正文")
        server.agent.claim(server.agent.tasks.values.last().id)
        server.agent.progress(server.agent.tasks.values.last().id, "正在写第 1 节")
        waitForText("正在写第 1 节")
        // Once the desktop reports progress, the review prompt is no longer shown.
        compose.onAllNodesWithText("创作卡已生成，等你确认").assertCountEquals(0)
    }

    @Test fun pickingATopicSendsTheTickedKnowledge() {
        start("雪夜来客" to meta())
        waitForText("《雪夜来客》")
        // The base has two entries, which the panel recalls by default.
        val base = server.knowledge.addBase(me.id, "短篇方法", "细纲写法" to "先列细纲", "爆款开头" to "爆款三句")
        val choose = JSONObject().put("state", "review").put("done", 0).put("total", 3).put("actions", org.json.JSONArray(listOf("redo")))
        val task = dispatch("雪夜来客")
        answer(task, choose, "waiting_user", "## 1. 《门外的人》（雪夜敲门）")
        waitForText("默认按这一步召回 2 条")
        // Tapping this entry unticks it, so only the other entry's id is sent below.
        tap("爆款开头")
        tap("《门外的人》")
        tap("用《门外的人》写创作卡")
        val replies = server.annotations[server.agent.tasks.getValue(task).annotationId]!!.replies
        compose.waitUntil(30_000) { replies.last().getString("body").startsWith("【短篇】挑") }
        // The reply names topic 1 and, after 知:, the id of the one knowledge entry still ticked.
        assertEquals("【短篇】挑1 知:" + server.knowledge.entriesOf(base).first { it.title == "细纲写法" }.id, replies.last().getString("body"))
    }

    @Test fun aRadarCandidateFillsTheForm() {
        start()
        compose.onNodeWithText("短篇雷达").performClick()
        waitForText("书房电脑 · ")
        tap("开始找选题")
        compose.waitUntil(30_000) { server.agent.tasks.isNotEmpty() }
        val t = server.agent.tasks.values.single()
        val job = server.annotations[t.annotationId]!!
        assertEquals("short-radar", WritingJobs.jobKind(job.body))
        val result = JSONObject()
            .put("taxonomy", server.shorts.taxonomies.getValue("tomato-short"))
            .put("input", JSONObject().put("channelId", "general").put("targetWords", 12000))
            .put("candidates", org.json.JSONArray().put(JSONObject().put("title", "门外的人").put("idea", "雪夜敲门")
                .put("genreId", "suspense").put("tagIds", org.json.JSONArray(listOf("twist", "nope")))
                .put("scores", JSONObject().put("total", 8.5))))
        // The radar's result file is named after the job's id in the host space.
        server.nodes.writeText(host.id, "写作任务/短篇雷达-${job.id}.json", result.toString())
        server.agent.claim(t.id)
        server.agent.finish(t.id)
        waitForText("用这个候选填入发起区")
        tap("用这个候选填入发起区")
        waitForText("新建短篇")
        compose.onNodeWithText("门外的人").assertExists()
        compose.onNodeWithText("雪夜敲门").assertExists()
    }

    @Test fun removingAShortKeepsItsSpace() {
        // Made on this phone, never handed to a desktop: it can be removed at once.
        val (ws) = start("雪夜来客" to meta(), madeHere = true)
        waitForText("《雪夜来客》")
        compose.onNodeWithText("《雪夜来客》").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("移除").fetchSemanticsNodes().isNotEmpty() }
        tap("移除")
        waitForText("移除短篇")
        // The second 移除 is the dialog's confirm button.
        compose.onAllNodesWithText("移除")[1].performClick()
        waitForText("已从短篇列表移除")
        compose.onAllNodesWithText("《雪夜来客》").assertCountEquals(0)
        // Removing only sets the removed flag in the profile; the workspace itself stays on the
        // server.
        assertTrue(JSONObject(server.books.profiles.getValue(ws.id).getJSONObject("settings").getString("short")).getBoolean("removed"))
        assertTrue(server.workspaces.all.containsKey(ws.id))
    }
}
