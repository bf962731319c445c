package com.melvania.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.melvania.stub.Account
import com.melvania.stub.Workspace
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// 320dp wide for the same reason as WritingTest: text fields in dialogs idle there.
@Config(qualifiers = "w320dp-h891dp")
class StoryTest : AppTest() {
    private lateinit var me: Account
    private lateinit var book: Workspace

    /** Signs in as the owner of one cloud book 《雪夜》 and opens a link of its book home. */
    private fun open(section: String, link: String, seed: () -> Unit = {}) {
        me = server.auth.addAccount("story@example.com", PASSWORD, "书虫")
        book = server.workspaces.create(me, "雪夜", "cloud")
        server.books.profiles[book.id] = JSONObject().put("workspaceId", book.id).put("isBook", true).put("title", "雪夜").put("updatedAt", 1L)
        seed()
        login("story@example.com")
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        waitForText("《雪夜》")
        compose.onNodeWithText(section).performScrollTo().performClick()
        compose.onNodeWithText(link).performScrollTo().performClick()
    }

    @Test fun aRecordedHookShowsOnTheBoardAndIsResolved() {
        open("资料", "伏笔")
        waitForText("去记录")
        compose.onNodeWithText("去记录").performClick()
        waitForText("记一条伏笔", 30_000)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("残剑的主人")
        compose.onNodeWithText("记入台账").performScrollTo().performClick()
        waitForText("已记入「残剑的主人」")
        waitForText("悬置中 (1)")
        compose.onNodeWithText("回收").performScrollTo().performClick()
        waitForText("已回收「残剑的主人」")
        assertEquals("resolved", server.story.hooks.values.single().getString("status"))
    }

    /** A hook as the server stores it. */
    private fun hook(title: String, status: String, planted: Int, resolved: Int? = null) {
        val h = JSONObject().put("id", server.newId("hook")).put("workspaceId", book.id).put("title", title)
            .put("status", status).put("plantedChapter", planted).put("createdAt", "").put("updatedAt", "")
        resolved?.let { h.put("resolvedChapter", it) }
        server.story.hooks[h.getString("id")] = h
    }

    @Test fun theTimelineShowsHooksByChapter() {
        open("资料", "时间轴") {
            hook("残剑的主人", "resolved", 3, 12)
            hook("师父的去向", "planted", 5)
        }
        waitForText("残剑的主人")
        waitForText("第3→12章")
        waitForText("第5→…章")
        waitForText("50%")
    }

    /** Dispatches the job of a screen through its panel and returns the annotation body the desktop gets. */
    private fun dispatch(): String {
        waitForText("书房电脑", 30_000)
        compose.onNodeWithText("交给电脑端执行").performScrollTo().performClick()
        waitForText("已下发，等电脑端领取")
        return server.annotations[server.agent.tasks.values.single().annotationId]!!.body
    }

    @Test fun topicRadarDispatchesWithItsInputs() {
        open("创作", "选题雷达")
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("题材偏好").performTextInput("废土修仙")
        val body = dispatch()
        assertEquals("radar-manual", WritingJobs.jobKind(body))
        assertTrue(body.contains("废土修仙"))
    }

    @Test fun importRebuildDispatchesItsJob() {
        open("创作", "导入重建")
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("结束章").performTextInput("30")
        val body = dispatch()
        assertEquals("rebuild-workbench", WritingJobs.jobKind(body))
        assertTrue(body.contains("\"to\":30"))
    }

    @Test fun anEditedThrillRowIsSavedButExamplesAreRefused() {
        open("资料", "伏笔")
        compose.onNodeWithText("编辑爽点").performScrollTo().performClick()
        waitForText("爽点计划（可选）")
        waitForText("爽点 1 · 示例")
        compose.onNodeWithText("保存").performClick()
        // The message is the list's last item.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("示例不会直接保存", substring = true))
        waitForText("示例不会直接保存，请先改成自己的爽点。")
        // The second card carries its own number and takes the edit.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("爽点 2 · 示例"))
        compose.onNodeWithText("第一次突破，全场震惊").performTextReplacement("雪夜拔剑")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("爽点 2", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("保存").performClick()
        waitForText("爽点计划（1 条）")
        val saved = server.nodes.find(book.id, "立项规划/爽点计划.md")!!.bytes.toString(Charsets.UTF_8)
        assertTrue(saved, saved.contains("- 第30章｜升级·大｜雪夜拔剑"))
        assertTrue(saved.startsWith("# 爽点计划"))
    }

    @Test fun aDeletedThrillRowAloneIsSaved() {
        open("资料", "伏笔") {
            server.nodes.writeText(book.id, "立项规划/爽点计划.md", "# 爽点计划\n\n- 第3章｜升级·小｜残剑认主\n- 第9章｜打脸·大｜雪夜拔剑\n")
        }
        compose.onNodeWithText("编辑爽点").performScrollTo().performClick()
        waitForText("爽点计划（可选）")
        compose.onAllNodesWithContentDescription("删除").onFirst().performClick()
        compose.onNodeWithText("保存").performClick()
        waitForText("爽点计划（1 条）")
        val saved = server.nodes.find(book.id, "立项规划/爽点计划.md")!!.bytes.toString(Charsets.UTF_8)
        assertTrue(saved, !saved.contains("残剑认主") && saved.contains("雪夜拔剑"))
    }

    /** Taps a panel's send button once the desktop's state has been read; returns the new task's annotation. */
    private fun send(label: String, tasks: Int, buttons: Int = 1): com.melvania.stub.Annotation {
        val button = hasText(label) and hasClickAction() and isEnabled()
        // The dialog's button is the last one (a page action may carry the same label).
        compose.waitUntil(30_000) { compose.onAllNodes(button).fetchSemanticsNodes().size == buttons }
        compose.onAllNodes(button).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { synchronized(server) { server.agent.tasks.size == tasks } }
        return synchronized(server) { server.annotations[server.agent.tasks.values.last().annotationId]!! }
    }

    @Test fun aGeneratedHookPlanIsReviewedAndTheChoiceSent() {
        open("资料", "伏笔")
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("生成开写计划").performScrollTo().performClick()
        val gen = send("用 Skill 生成", 1)
        assertEquals("hook-plan-generate", WritingJobs.jobKind(gen.body))
        server.agent.finish(server.agent.tasks.values.single().id)
        val review = send("读取草稿并核对", 2)
        assertTrue(review.body.contains(gen.id))
        // The desktop sorts the draft and waits for the phone's choice.
        server.nodes.writeText(book.id, "写作任务/开写计划确认-手机-${review.id}.json", JSONObject().put("plan", JSONObject()
            .put("hooks", org.json.JSONArray().put(JSONObject().put("title", "残剑的主人").put("plant", 3).put("due", JSONObject.NULL)))
            .put("thrills", org.json.JSONArray())).toString())
        server.annotations.desktopReply(review.id, "请在手机核对", "waiting_user")
        waitForText("伏笔计划", 15_000)
        compose.onNodeWithText("写入勾选内容").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { synchronized(server) { review.replies.size > 1 } }
        val sent = synchronized(server) { review.replies.last().getString("body") }
        assertTrue(sent, sent.startsWith("【开写计划】"))
        val choice = JSONObject(sent.removePrefix("【开写计划】"))
        assertEquals("[0]", choice.getJSONArray("hooks").toString())
        assertTrue(choice.getJSONArray("hookEdits").getJSONObject(0).isNull("due"))
    }

    @Test fun thePlanCheckShowsBothResults() {
        open("资料", "伏笔")
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("爽点检查").performScrollTo().performClick()
        val job = send("让助手检查", 1)
        assertEquals("hook-plan-check", WritingJobs.jobKind(job.body))
        val prefix = "写作任务/开写计划检查-手机-${job.id}"
        server.nodes.writeText(book.id, "$prefix-本机.json", "{\"issues\":[{\"level\":\"warn\",\"text\":\"第 5 章没有爽点\"}]}")
        server.nodes.writeText(book.id, "$prefix-助手.json", "结果：{\"verdict\":\"ok\",\"issues\":[{\"where\":\"\",\"text\":\"伏笔回收偏晚\"}]} 完毕")
        server.agent.finish(server.agent.tasks.values.single().id)
        waitForText("需留意：第 5 章没有爽点", 15_000)
        waitForText("整体：伏笔回收偏晚")
    }

    /** The resource snapshot the desktop writes: two people with one relation (陆离's card in knowledge entry [entryId]), one place, one chapter. */
    private fun resources(entryId: String = "") {
        fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
        val node = { n: String, x: Int -> o("name" to n, "x" to x, "y" to 200, "r" to 24, "tier" to "lead") }
        val graph = o("nodes" to org.json.JSONArray().put(node("沈雪", 200)).put(node("陆离", 440)),
            "edges" to org.json.JSONArray().put(o("a" to "沈雪", "b" to "陆离", "label" to "师徒", "source" to "ladder", "chapter" to 3,
                "x1" to 200, "y1" to 200, "x2" to 440, "y2" to 200)), "labels" to org.json.JSONArray().put(o("x" to 320, "y" to 190)))
        server.nodes.writeText(book.id, "写作任务/作品资料.json", o(
            "counts" to o("characters" to 2, "places" to 1, "settled" to 1, "mainDone" to 0, "mainTotal" to 1),
            "characters" to org.json.JSONArray().put(o("name" to "沈雪", "tierLabel" to "主角", "role" to "剑客", "appearances" to 3))
                .put(o("name" to "陆离", "tierLabel" to "重要", "appearances" to 1)),
            "places" to org.json.JSONArray().put(o("name" to "寒山寺", "first" to 1, "last" to 3, "who" to 2)),
            "chapters" to org.json.JSONArray().put(o("ch" to 1, "path" to "正文/第001章.md", "title" to "雪夜", "state" to "已结算", "words" to 5)),
            "graphs" to o("all" to graph), "characterTemplate" to "## 外貌",
            "canon" to o("characters" to org.json.JSONArray().put(o("name" to "陆离", "body" to "# 陆离\n刀客", "source" to o("entryId" to entryId))))).toString())
    }

    @Test fun collectedResourcesShowTheBooksPeopleAndPlaces() {
        open("资料", "作品资料")
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        waitForText("还没有作品资料，请先让电脑读取。")
        compose.onNodeWithText("读取作品资料").performClick()
        val job = send("读取作品资料", 1, buttons = 2)
        assertEquals("book-resources", WritingJobs.jobKind(job.body))
        resources()
        server.agent.finish(server.agent.tasks.values.single().id)
        waitForText("寒山寺 · 第 1–3 章 · 2 人到过", 15_000)
        waitForText("沈雪 · 主角 · 出场 3 章\n剑客")
        waitForText("人物 2 · 地点 1 · 已结算 1 章 · 主线 0/1")
    }

    @Test fun theRelationGraphFocusesACharacter() {
        open("资料", "作品资料") { resources() }
        waitForText("人物关系图")
        // The canon card above may still grow, so the tap goes through the semantics action.
        compose.onAllNodesWithText("陆离").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("陆离 的关系")
        waitForText("沈雪 · 师徒 · 第 3 章")
    }

    @Test fun aFilterWithoutItsGraphKeepsTheChipsToSwitchBack() {
        open("资料", "作品资料") { resources() }
        waitForText("人物关系图")
        compose.onNodeWithText("主要人物").performScrollTo().performClick()
        waitForText("这个筛选下还没有关系。")
        compose.onNodeWithText("全部").performScrollTo().performClick()
        waitForText("实线：成长阶梯 · 虚线：章节结算。点人物筛选，再点一次打开人物卡。")
    }

    @Test fun aCharacterCardOpensFromTheGraphAndIsSaved() {
        open("资料", "作品资料") {
            val base = server.knowledge.addBase(me.id, "人物卡", "陆离" to "# 陆离\n刀客")
            resources(server.knowledge.entriesOf(base).single().id)
        }
        waitForText("人物关系图")
        // A first tap focuses the character, a second opens the card.
        compose.onAllNodesWithText("陆离").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("陆离 的关系")
        compose.onAllNodesWithText("陆离").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("改人物卡：陆离")
        compose.onNodeWithText("# 陆离\n刀客").performTextReplacement("# 陆离\n独臂刀客")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(30_000) { server.knowledge.entriesOf(server.knowledge.baseIdNamed("人物卡")!!).single().content == "# 陆离\n独臂刀客" }
    }

    @Test fun aCharacterIsAddedToTheCanonButNotTwice() {
        open("资料", "作品资料") { resources() }
        compose.onNodeWithText("添加人物").performScrollTo().performClick()
        compose.onNodeWithText("姓名").performTextInput("陆离")
        waitForText("已经有这个人。")
        compose.onNode(hasSetTextAction() and hasText("陆离")).performTextReplacement("青禾")
        compose.onNodeWithText("添加").performClick()
        compose.waitUntil(30_000) { server.knowledge.baseIdNamed("本书设定集")?.let { server.knowledge.entriesOf(it) }?.singleOrNull()?.title == "人物设定 · 青禾" }
    }

    @Test fun theScenePlanCountsTheBooksPlantedHooks() {
        open("创作", "场景规划") {
            hook("残剑的主人", "planted", 1)
            hook("师父的去向", "planted", 2)
            hook("旧信", "resolved", 1, 2)
        }
        waitForText("悬置伏笔 2 条")
    }

    @Test fun theBookCanonIsCreatedAndTakesAnEntry() {
        open("资料", "作品资料")
        waitForText("这本书还没有设定集，可以先创建。")
        compose.onNodeWithText("创建设定集").performScrollTo().performClick()
        waitForText("还没有此类设定。")
        compose.onNodeWithText("新建").performClick()
        waitForText("新建设定条目")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("寒山寺")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("雪线以上的古寺")
        compose.onNodeWithText("创建").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("新建设定条目").fetchSemanticsNodes().isEmpty() }
        waitForText("寒山寺")
        val base = server.knowledge.baseIdNamed("雪夜 的设定集")!!
        assertEquals("雪线以上的古寺", server.knowledge.entriesOf(base).single().content)
    }
}
