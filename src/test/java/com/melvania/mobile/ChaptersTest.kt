/*
 * Drives the book's chapter pages end to end on a 320dp Robolectric phone. Each test seeds the
 * server with a cloud book (three chapters, with chapter 2 settled), signs in and opens the book,
 * then acts through the UI and checks either the screen or what reached the server: exported
 * files, job annotations whose bodies end with a spec marker, and the replies the phone sends. The
 * desktop's part is played by the test writing files and replies into the server after the phone
 * acts. The order is therefore: the phone dispatches, the test waits for the annotation, answers
 * on the server, then waits for the UI. Reads of server collections take the server's lock,
 * because the app's requests change them while the test runs.
 */
package com.melvania.mobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.Account
import com.melvania.stub.Workspace
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// 320dp phone: text fields in dialogs never idle at 411dp (see WritingTest).
@Config(qualifiers = "w320dp-h891dp")
class ChaptersTest : AppTest() {
    /**
     * Set in signInWithBook; a test that touches either before calling it fails with an
     * uninitialised-property error.
     */
    private lateinit var me: Account
    private lateinit var book: Workspace

    /** A cloud book with chapters 1–3 in 正文/ (chapter 2 settled) plus files the scan must skip. */
    private fun signInWithBook(before: () -> Unit = {}) {
        // This is a second account, separate from the default one ServerRule adds; the login below
        // signs in with it.
        me = server.auth.addAccount("book@example.com", PASSWORD, "书虫")
        book = server.workspaces.create(me, "雪夜", "cloud")
        server.nodes.writeText(book.id, "正文/第001章_启程.md", "# 第一章 启程\n雪落无声。")
        server.nodes.writeText(book.id, "正文/第002章_夜行.md", "# 第二章 夜行\n风起。")
        server.nodes.writeText(book.id, "正文/第003章_归来.md", "# 第三章 归来\n天明。")
        // A summary for chapter 2 is what makes it count as settled; the scan also skips this
        // folder as a chapter source.
        server.nodes.writeText(book.id, "章节结算/第002章-摘要.md", "夜行的摘要")
        // Runs after the book exists but before login, so extra files or hosts are already there
        // when the app first loads.
        before()
        login("book@example.com")
        // Waits for the home page's annotation list before switching to the writing tab.
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        waitForText("《雪夜》")
    }

    private fun openChapterList() {
        compose.onNodeWithText("目录").performClick()
        // The text may appear more than once, so the first match is tapped.
        compose.onAllNodesWithText("全部章节").onFirst().performClick()
        // The header's count line shows that the list has loaded all three chapters.
        waitForText("3 章 · 完稿进度（点此看表单页）")
    }

    @Test fun theListShowsTheBooksChaptersAndTheFilterNarrowsThem() {
        signInWithBook()
        openChapterList()
        waitForText("章节（3）")
        // The header card's count line stands below the book's name.
        assertTrue(compose.onNodeWithText("3 章 · 完稿进度（点此看表单页）", useUnmergedTree = true).getBoundsInRoot().top >=
            compose.onNodeWithText("📖 雪夜", useUnmergedTree = true).getBoundsInRoot().bottom)
        // The 未结算 filter hides settled chapter 2, taking the count from 3 to 2.
        compose.onNodeWithText("未结算").performClick()
        waitForText("章节（2）")
        compose.onAllNodesWithText("夜行").assertCountEquals(0)
        // The settled chapter's row also says 已结算: with it filtered out, the filter chip is the one to tap.
        compose.onNode(hasText("已结算") and hasClickAction()).performClick()
        waitForText("章节（1）")
        compose.onNodeWithText("夜行").assertExists()
    }

    @Test fun aSummaryLeftFromARemovedChapterIsNotCountedAsSettled() {
        // A summary for chapter 9, which has no manuscript file, must not raise the settled count
        // above 1.
        signInWithBook { server.nodes.writeText(book.id, "章节结算/第009章-摘要.md", "旧摘要") }
        compose.onNodeWithText("目录").performClick()
        waitForText("共 3 章 · 已结算 1 章")
    }

    @Test fun aChapterTheDesktopAddsJoinsTheList() {
        signInWithBook()
        openChapterList()
        // The file is written while the list is open, so the list has to pick up server changes
        // without being reopened.
        server.nodes.writeText(book.id, "正文/第004章_远行.md", "# 第四章 远行")
        waitForText("章节（4）")
    }

    @Test fun exportWritesTheWholeBookToTheFinalFolder() {
        signInWithBook()
        openChapterList()
        compose.onNodeWithText("📚").performClick()
        waitForText("整书导出到 完稿")
        compose.onNodeWithText("导出").performClick()
        waitForText("已导出 3 章")
        // single() fails unless exactly one 完稿/成稿- file was written.
        val out = synchronized(server) { server.nodes.inWorkspace(book.id).single { it.path.startsWith("完稿/成稿-") } }
        assertTrue(out.path.endsWith(".md"))
        // The expected layout is the book title, then chapters in number order joined by
        // blank-line rules, then a trailing newline.
        assertEquals("# 雪夜\n\n# 第一章 启程\n雪落无声。\n\n---\n\n# 第二章 夜行\n风起。\n\n---\n\n# 第三章 归来\n天明。\n", out.text)
    }

    @Test fun anAuditIsDispatchedAndItsReportOpens() {
        signInWithBook()
        // Registers a desktop with one model so the audit has somewhere to be dispatched.
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        openChapterList()
        compose.onNodeWithText("📄").performClick()
        waitForText("这本书还没有审核报告。")
        compose.onNodeWithText("审核整书").performClick()
        compose.onNodeWithText("确认启动").performClick()
        waitForText("审核已派发")
        val job = synchronized(server) { server.annotations.inWorkspace(book.id).single() }
        assertEquals(listOf("写作任务", "AI 味检测"), job.labels)
        // The marker names an audit over chapters 1 to 3, which is the whole book.
        assertTrue(job.body.endsWith(WritingJobs.marker(WritingJobSpec.AiAudit(1, 3))))
        // The desktop writes its report where the list reads them.
        server.nodes.writeText(book.id, "AI味检测/第001-003章.md", "# AI 味检测\n第二章句式重复。")
        // Reopening the reports dialog makes it read the folder again, which lists the new
        // 第001-003章 report.
        compose.onNodeWithText("📄").performClick()
        compose.onNodeWithText("第001-003章", substring = true).performClick()
        // Both the report dialog's title and the chapter list disappear, meaning the report opened
        // on its own page.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("审核报告").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("全部章节").assertCountEquals(0)
    }

    @Test fun theJobsListShowsTheBooksJobs() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        // Dispatches straight from the test thread rather than through the UI; pickCarrier finds a
        // carrier only because a desktop was registered.
        runBlocking {
            val carrier = WritingDispatch.pickCarrier(book.id, 3)!!
            WritingDispatch.dispatch(book.id, WritingJobKind.SETTLE_REVIEW, "雪夜", "第 3 章确认结算", "结算", carrier, null)
        }
        compose.onNodeWithText("写作任务").performClick()
        waitForText("第 3 章确认结算")
        // The list shows the label for the SETTLE_REVIEW kind beside the title given to dispatch.
        compose.onNodeWithText("确认章节结算").assertExists()
    }

    @Test fun aSettlementReviewSendsTheTickedItems() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("章节结算").performClick()
        // The first unsettled chapter is picked.
        // The button opens once the desktop's state has been read.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("逐项确认并写回") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Chapter 2 is settled, so chapter 1 is the first unsettled one and the job is for it.
        compose.onNodeWithText("逐项确认并写回").performScrollTo().performClick()
        compose.waitUntil(30_000) { synchronized(server) { server.annotations.inWorkspace(book.id).isNotEmpty() } }
        val job = synchronized(server) { server.annotations.inWorkspace(book.id).single() }
        // The desktop writes what it found, then waits for the phone's choice.
        server.nodes.writeText(book.id, "章节结算/第001章-手机确认-${job.id}.json", JSONObject().put("result", JSONObject()
            .put("chapter", 1).put("summary", "少年启程")
            .put("newHookCandidates", JSONArray().put(JSONObject().put("title", "断剑").put("detail", "来历不明")).put(JSONObject().put("title", "雪狐")))
            .put("upsert", JSONArray()).put("canonUpdates", JSONArray()).put("thrills", JSONArray())).toString())
        // The result file's name carries the job id, so the phone reads this job's result; the
        // waiting_user status hands control back to the phone.
        server.annotations.desktopReply(job.id, "请在手机上确认", "waiting_user")
        waitForText("核对结算结果")
        // Both hook candidates start ticked; untick the second. (The realtime banner may cover the
        // bottom of the page, so the taps go through the semantics actions.)
        compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        // Tapped through the semantics action for the same reason the checkbox above is.
        compose.onNodeWithText("确认").performSemanticsAction(SemanticsActions.OnClick)
        // The desktop's reply is the first, so a second reply is the phone's answer.
        compose.waitUntil(30_000) { synchronized(server) { job.replies.size > 1 } }
        val sent = synchronized(server) { job.replies.last().getString("body") }
        assertTrue(sent.startsWith("【章节结算】"))
        val choice = JSONObject(sent.removePrefix("【章节结算】"))
        // Only index 0 (断剑) is sent, because the second candidate was unticked.
        assertEquals("[0]", choice.getJSONArray("newIdx").toString())
        // The summary is saved even though the test never touched that choice.
        assertTrue(choice.getBoolean("saveSummary"))
    }

    @Test fun aSettledChapterShowsItsSettlementRecord() {
        signInWithBook {
            // This overwrites the seeded summary with one that has a thrill list, and places the
            // result JSON beside it.
            server.nodes.writeText(book.id, "章节结算/第002章-摘要.md", "夜行的摘要\n\n## 爽点\n- 【打脸·大】当众拆穿")
            server.nodes.writeText(book.id, "章节结算/第002章-结算.json", JSONObject().put("result", JSONObject().put("chapter", 2)
                .put("summary", "少年夜行").put("newHookCandidates", JSONArray().put(JSONObject().put("title", "断剑")))).toString())
        }
        compose.onNodeWithText("章节结算").performClick()
        // The ✓ marks chapter 2 as settled; tapping it opens its record.
        compose.onNodeWithText("✓ 第 2 章").performClick()
        waitForText("剧情摘要：少年夜行")
        // One hook candidate; upserts, mentions and canon updates are absent, so they count 0; the
        // single thrill comes from the summary's list.
        waitForText("+1 条新伏笔候选 · 0 处伏笔变动 · 0 处提及 · 0 条设定变更 · 1 个爽点")
    }

    @Test fun theConsoleShowsTheCockpitSnapshotAndARebuildTodoOpensTheRebuild() {
        signInWithBook {
            // Attaches a host to the book before the cockpit snapshot is written.
            server.workspaces.attachHost(book, "书房电脑")
            server.nodes.writeText(book.id, COCKPIT_PATH, JSONObject().put("v", 1).put("generatedAt", "2026-12-16T10:00:00Z")
                .put("next", JSONObject().put("key", "settle").put("text", "结算第 3 章"))
                .put("todos", JSONArray().put(JSONObject().put("kind", "rebuild").put("text", "重建前三章").put("priority", 0)))
                .put("oneClick", JSONObject().put("mode", "batch").put("state", "paused").put("done", 2).put("total", 5)).toString())
        }
        // next.text is shown after 下一步, and the batch mode is labelled 按批连写.
        waitForText("下一步：结算第 3 章")
        waitForText("写作控制台 · 按批连写")
        // The paused state is shown with done / total from oneClick.
        compose.onNodeWithText("已暂停 · 2 / 5 项").assertExists()
        compose.onNodeWithText("去处理").performScrollTo().performClick()
        waitForText("导入重建 · 雪夜")
    }

    /** Opens chapter 2's workbench from the book home; the desktop answers with [data] and waits for the phone. */
    private fun openWorkbench(data: JSONObject): com.melvania.stub.Annotation {
        // This signs in itself, so callers must not call signInWithBook as well.
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("逐章写作").performScrollTo().performClick()
        compose.onNodeWithText("章节").performTextInput("2")
        // The button is disabled until the desktop's state has been read.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("打开本章工作台") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("打开本章工作台").performScrollTo().performClick()
        compose.waitUntil(30_000) { synchronized(server) { server.annotations.inWorkspace(book.id).isNotEmpty() } }
        val job = synchronized(server) { server.annotations.inWorkspace(book.id).single() }
        assertTrue(job.body.endsWith(WritingJobs.marker(WritingJobSpec.ChapterWorkbench(2))))
        // The reply is the 【逐章写作】 prefix followed by the JSON; the waiting_user status lets the
        // phone act on it.
        server.annotations.desktopReply(job.id, "【逐章写作】$data", "waiting_user")
        return job
    }

    /** What the phone sent back to the workbench once a second reply stands. */
    private fun sentAction(job: com.melvania.stub.Annotation): JSONObject {
        // Exactly two replies: the desktop's from openWorkbench, then the phone's.
        compose.waitUntil(30_000) { synchronized(server) { job.replies.size == 2 } }
        // Strips the prefix before parsing; anything other than a JSON object there throws.
        return JSONObject(synchronized(server) { job.replies.last().getString("body") }.removePrefix("【逐章写作】"))
    }

    @Test fun theWorkbenchDispatchesAChapterJobAndSendsMaterialChoices() {
        val job = openWorkbench(JSONObject().put("materialOptions", JSONObject().put("genre", "")))
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("写作材料") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("写作材料").performScrollTo().performClick()
        // Saving without changing anything still sends a materials action.
        compose.onNodeWithText("保存").performClick()
        assertEquals("materials", sentAction(job).getString("action"))
    }

    @Test fun aSkillImportedFromTheMaterialsDialogCanBeChosen() {
        // TestDocs answers the document picker; the folder's SKILL.md front matter holds the
        // skill's name and description.
        TestDocs.install()
        TestDocs.file("写作技能/SKILL.md", "---\nname: scene-craft\ndescription: 先写感官的场景写法\n---\n# 场景工坊\n先写感官。")
        val job = openWorkbench(JSONObject().put("materialOptions", JSONObject().put("genre", "")))
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("写作材料") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("写作材料").performScrollTo().performClick()
        compose.onNodeWithText("＋ 导入").performClick()
        compose.onNodeWithText("选择目录").performClick()
        // The picker's result is delivered on the UI thread as the tree of the 写作技能 folder.
        compose.runOnUiThread { TestDocs.answerPicker(compose.activity, TestDocs.tree("写作技能")) }
        waitForText("已选择：写作技能")
        compose.onNodeWithText("导入").performClick()
        waitForText("已导入 Skill")
        // The last 关闭 belongs to the import dialog on top, which leaves the materials dialog open.
        compose.onAllNodesWithText("关闭").onLast().performClick()
        // The imported skill joins the dialog's list, and ticking it sends it with the choices.
        waitForText("先写感官的场景写法")
        // The dialog's boxes in order: the skill, then the automatic methods.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("选择写作材料")))[0].performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        val skills = sentAction(job).getJSONObject("options").getJSONArray("skills")
        assertEquals(1, skills.length())
        // Skills are sent as ids starting with "sk-", not by their names.
        assertTrue(skills.getString(0).startsWith("sk-"))
    }

    @Test fun theWorkbenchSendsTheChapterPlanningOptions() {
        // Offers the long form, one problem label, and one stage "plan" with method M1.
        val job = openWorkbench(JSONObject().put("planningOptions", JSONObject().put("form", "long")
            .put("problemLabels", JSONObject().put("pace", "节奏拖沓"))
            .put("stages", JSONArray().put(JSONObject().put("key", "plan").put("label", "规划")))
            .put("methods", JSONObject().put("plan", JSONArray().put(JSONObject().put("key", "M1").put("title", "冲突前置"))))))
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("规划选项") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("规划选项").performScrollTo().performClick()
        // Switches the form from long to short.
        compose.onNodeWithText("短篇").performClick()
        // The dialog's boxes in order: the problem, then the stage's method.
        val boxes = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("本章规划选项")))
        boxes[0].performClick()
        boxes[1].performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        val sent = sentAction(job)
        assertEquals("planning", sent.getString("action"))
        val options = sent.getJSONObject("options")
        assertEquals("short", options.getString("form"))
        // Problems are sent as their keys, and method choices are grouped under each stage's key.
        assertEquals("[\"pace\"]", options.getJSONArray("problems").toString())
        assertEquals("[\"M1\"]", options.getJSONObject("selections").getJSONArray("plan").toString())
    }

    @Test fun theWorkbenchOpensThePlanningReviewAndSendsABatch() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("逐章写作").performScrollTo().performClick()
        // Opens the planning review dialog, whose subtitle names the book.
        compose.onNodeWithText("更新重要设定与规划").performClick()
        waitForText("《雪夜》· 修改不会重置规划进度")
        // The planning review is the dialog on top.
        compose.onAllNodesWithText("关闭").onLast().performClick()
        compose.onNodeWithText("从指定章节续写最多二十章").performClick()
        // Picks a batch of 4 chapters, which the marker below repeats as Batch(4).
        compose.onNodeWithText("4 章").performClick()
        assertTrue(sendJob("续写 4 章").endsWith(WritingJobs.marker(WritingJobSpec.Batch(4))))
    }

    /** Taps [label] once the desktop's state has been read; returns the body of the job it sends. */
    private fun sendJob(label: String): String {
        // The button is enabled only once the desktop's state has been read.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.waitUntil(30_000) { synchronized(server) { server.annotations.inWorkspace(book.id).isNotEmpty() } }
        // single() requires the tap to have created exactly one job on the book.
        return synchronized(server) { server.annotations.inWorkspace(book.id).single().body }
    }

    @Test fun theWorkbenchSettlesItsOwnChapter() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("逐章写作").performScrollTo().performClick()
        // Typing 3 moves the workbench to chapter 3, so its settlement job is SettleReview(3).
        compose.onNodeWithText("章节").performTextInput("3")
        compose.onNodeWithText("本章结算").performScrollTo().performClick()
        assertTrue(sendJob("逐项确认并写回").endsWith(WritingJobs.marker(WritingJobSpec.SettleReview(3))))
    }

    @Test fun theEditorsAssistantSendsAnAuditToTheChaptersWorkbench() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        openChapterList()
        // Opens chapter 1 in the reader through its title 启程.
        compose.onNodeWithText("启程").performClick()
        waitForText("雪落无声。")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("编辑").performClick()
        waitForText("助手")
        compose.onNodeWithText("助手").performClick()
        // 审稿 first opens chapter 1's workbench; the audit is only sent after the desktop answers.
        compose.onNodeWithText("审稿").performClick()
        assertTrue(sendJob("打开本章工作台").endsWith(WritingJobs.marker(WritingJobSpec.ChapterWorkbench(1))))
        val job = synchronized(server) { server.annotations.inWorkspace(book.id).single() }
        // Even an empty object from the desktop is enough for the phone to send its queued audit
        // for chapter 1.
        server.annotations.desktopReply(job.id, "【逐章写作】{}", "waiting_user")
        assertEquals("audit" to 1, sentAction(job).let { it.getString("action") to it.getInt("chapter") })
    }

    @Test fun thePreferenceStudyIsDispatchedAndItsFileOpens() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        compose.onNodeWithText("逐章写作").performScrollTo().performClick()
        // The label also appears as plain text, so only the node with a click action is the
        // button.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("提炼写作偏好") and isEnabled() and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("提炼写作偏好") and hasClickAction()).performScrollTo().performClick()
        // The dispatch creates an agent task alongside the annotation.
        compose.waitUntil(30_000) { synchronized(server) { server.agent.tasks.isNotEmpty() } }
        val task = synchronized(server) { server.agent.tasks.values.single() }
        assertTrue(synchronized(server) { server.annotations.inWorkspace(book.id).single().body }.endsWith(WritingJobs.marker(WritingJobSpec.PreferenceStudy)))
        // The desktop writes the author's preferences and finishes the job.
        server.agent.claim(task.id)
        server.nodes.writeText(book.id, "写作任务/作者偏好.md", "# 作者偏好\n少用形容词。")
        server.agent.finish(task.id)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("编辑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("编辑").performScrollTo().performClick()
        waitForText("少用形容词。")
    }

    @Test fun theScenePlanIsDispatchedAndReadsBackItsFile() {
        signInWithBook()
        server.agent.registerDesktop(book, "书房电脑", listOf("m1" to "云端助手 A"))
        // Three chapters exist, so the scene plan targets chapter 4 and its file under 写作任务.
        compose.onNodeWithText("场景规划").performScrollTo().performClick()
        waitForText("规划写入 写作任务/第004章-场景规划.md")
        compose.onNodeWithText("本章意图").performTextInput("主角出城")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("交给电脑端规划本章") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("交给电脑端规划本章").performScrollTo().performClick()
        compose.waitUntil(30_000) { synchronized(server) { server.annotations.inWorkspace(book.id).isNotEmpty() } }
        val job = synchronized(server) { server.annotations.inWorkspace(book.id).single() }
        // The marker carries both the chapter and the typed intent.
        assertTrue(job.body.endsWith(WritingJobs.marker(WritingJobSpec.ScenePlan(4, "主角出城"))))
        // The prompt names the settled chapter's summary and the last chapter's text.
        assertTrue("章节结算/第002章-摘要.md" in job.body && "正文/第003章_归来.md" in job.body)
        // scenePlanPath(4) gives the same path the page reads.
        server.nodes.writeText(book.id, scenePlanPath(4), "## 场景\n城门夜雪")
        compose.onNodeWithText("读取 写作任务/第004章-场景规划.md").performScrollTo().performClick()
        waitForText("城门夜雪")
    }
}
