/*
 * UI tests of the knowledge screens against the stub server: creating and subscribing to bases,
 * importing a folder or a skill, editing entries, the OCR text library with photo recognition, and
 * the desktop-hosted reference shelf reached from writing planning. Shelf tests act the desktop's
 * part by hand. Each phone action there queues an agent task; desktopShows claims the queued task,
 * writes the shelf JSON, replies and finishes it waiting on the user, while shelfAction reads the
 * JSON the phone sent as its latest reply. Both wait for exactly one queued task, so phone actions
 * and these calls must alternate.
 */
package com.melvania.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.nio.charset.Charset
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// At w411dp a dialog's window is measured twice (preferred dialog width, then full width) and the
// text fields of the Compose dialogs here are never idle under Robolectric; at 320dp it is measured once.
@Config(qualifiers = "w320dp-h891dp")
@OptIn(ExperimentalTestApi::class)
class KnowledgeTest : AppTest() {
    // The rule's test account again, so the test knows its id for the server's hooks.
    private val me by lazy { server.auth.addAccount(EMAIL, PASSWORD, "青羽") }

    private fun openKnowledge() {
        // me is touched first so the account exists for login.
        me
        login()
        waitForHomeLoaded()
        compose.onNodeWithText("知识库").performClick()
        waitFor("新建知识库")
    }

    // State written off the main thread can wait for an apply notification that a test's looper
    // never delivers; sending them on each poll shows the screen as the app left it.
    private fun waitFor(text: String, timeoutMs: Long = 20_000, exact: Boolean = false) = compose.waitUntil(timeoutMs) {
        Snapshot.sendApplyNotifications()
        compose.onAllNodes(hasText(text, substring = !exact)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // Waits for the exact label, which onNodeWithText then needs to be unique.
        waitFor(text, exact = true)
        compose.onNodeWithText(text).performClick()
    }

    // The app's work runs on the main looper, which only moves while the test waits for idle.
    private fun queuedTask(): com.melvania.stub.AgentTask {
        // single fails if more than one task is queued at once.
        compose.waitUntil(20_000) { compose.waitForIdle(); server.agent.tasks.values.any { it.status == "queued" } }
        return server.agent.tasks.values.single { it.status == "queued" }
    }

    /** The desktop takes the shelf job's turn: writes the shelf file (books, then [more] top-level fields) and waits again. */
    private fun desktopShows(books: String, reply: String, more: String = "") {
        val task = queuedTask()
        server.agent.claim(task.id)
        // more is spliced in raw after the books array, so callers start it with a comma.
        server.nodes.writeText(task.workspaceId, referenceShelfPath(task.annotationId), "{\"books\":[$books]$more}")
        server.annotations.desktopReply(task.annotationId, reply)
        // Finishing with waiting_user hands the turn back to the phone.
        server.agent.finish(task.id, annotationStatus = "waiting_user")
    }

    /** The 【参考书架】 action the phone just sent, which queued the shelf job again. */
    private fun shelfAction() =
        JSONObject(server.annotations[queuedTask().annotationId]!!.replies.last().getString("body").removePrefix("【参考书架】"))

    /** A desktop-hosted book 《长篇》 whose shelf is opened where planning offers it: 写作 → 规划 → 蓝图规划 → 参考一本书. */
    private fun openShelf() = server.workspaces.create(me, "长篇").also { ws ->
        server.agent.registerDesktop(ws, "书房电脑", listOf("m1" to "云端助手 A"))
        login()
        waitForHomeLoaded()
        click("写作")
        waitFor("《长篇》")
        compose.onNodeWithText("规划").performScrollTo().performClick()
        click("蓝图规划")
        click("打开蓝图规划")
        // The planning job is answered by hand: a result file with applicable ok under the
        // annotation's id, a reply, and a finished task waiting on the user.
        val task = queuedTask()
        server.agent.claim(task.id)
        server.nodes.writeText(ws.id, "写作任务/蓝图规划-手机-${task.annotationId}.json", "{\"applicable\":{\"ok\":true}}")
        server.annotations.desktopReply(task.annotationId, "蓝图工作台已就绪")
        server.agent.finish(task.id, annotationStatus = "waiting_user")
        click("参考一本书")
        tap("打开“提炼写法”窗口")
        click("打开参考书架")
    }

    // The shelf's controls scroll inside the dialog; a button is tapped once it is enabled (through
    // its action: the finished job's snack may cover the bottom of the page).
    private fun tap(text: String) {
        compose.waitUntil(20_000) { Snapshot.sendApplyNotifications(); compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Answers the app's open picker with uri on the UI thread.
     */
    private fun pick(uri: android.net.Uri) = compose.runOnUiThread { TestDocs.answerPicker(compose.activity, uri) }

    @Test fun createdBaseIsListed() {
        openKnowledge()
        click("新建知识库")
        compose.onNodeWithText("名称").performTextInput("人物素材")
        click("创建")
        waitFor("参考库 · 0 条")
        compose.onNodeWithText("人物素材").performClick()
        waitFor("这个知识库还没有条目。")
    }

    @Test fun folderOfTwoFilesBecomesEntriesFiledByFolderName() {
        TestDocs.install()
        // Each subfolder name guesses a category, and the entry title drops the 第01节： prefix and
        // the extension, leaving 群像写法.
        TestDocs.file("笔记/人物塑造/第01节：群像写法.md", "# 群像\n多人物同场。")
        TestDocs.file("笔记/开篇钩子/黄金三章.md", "开篇三章要抓人。")
        val baseId = server.knowledge.addBase(me.id, "写作笔记")
        openKnowledge()
        click("写作笔记")
        click("导入文件夹")
        click("选择文件夹…")
        pick(TestDocs.tree("笔记"))
        // The confirm button counts the files found, 2 here.
        click("确认导入 2 个")
        // Closing the result refreshes the entry list.
        click("完成并刷新列表")
        waitFor("群像写法")
        waitFor("黄金三章")
        val filed = server.knowledge.entriesOf(baseId).associate { it.title to it.category }
        assertEquals(mapOf("群像写法" to "character", "黄金三章" to "hook"), filed)
    }

    @Test fun ownEntryIsEditedThenDeleted() {
        val baseId = server.knowledge.addBase(me.id, "写作笔记", "旧标题" to "正文一段。")
        openKnowledge()
        click("写作笔记")
        click("旧标题")
        click("编辑")
        compose.onNode(hasSetTextAction() and hasText("旧标题")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("新标题")
        click("保存")
        waitFor("已保存")
        assertEquals("新标题", server.knowledge.entriesOf(baseId).single().title)
        click("删除")
        waitFor("删除后不能恢复")
        // Two 删除 nodes now exist; the last is taken as the dialog's confirm.
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitFor("这个知识库还没有条目。")
        assertTrue(server.knowledge.entriesOf(baseId).isEmpty())
    }

    @Test fun subscribedOfficialBaseJoinsTheList() {
        // A null owner makes an official base with one entry.
        server.knowledge.addBase(null, "官方写作课", "黄金三章" to "开篇要抓人。")
        openKnowledge()
        click("官方")
        click("订阅")
        waitFor("黄金三章")
        compose.onNodeWithContentDescription("返回").performClick()
        // Back on the list, the subscribed base counts its 1 entry.
        waitFor("官方库 · 1 条")
    }

    @Test fun skillFolderIsImported() {
        TestDocs.install()
        TestDocs.file("写作技能/SKILL.md", "---\nname: scene-craft\ndescription: 先写感官的场景写法\n---\n# 场景工坊\n先写感官。")
        TestDocs.file("写作技能/references/雨夜.md", "雨夜的街。")
        openKnowledge()
        click("导入 Skill")
        click("选择目录")
        pick(TestDocs.tree("写作技能"))
        waitFor("已选择：写作技能")
        click("导入")
        // The skill takes its name from the heading 场景工坊, and the one file under references counts
        // as reference material.
        waitFor("已导入 Skill「场景工坊」 · 1 份参考资料")
        click("关闭")
        // The list shows the front matter's description.
        waitFor("先写感官的场景写法")
    }

    @Test fun aPageAskedForBeforeTheFilterChangedStaysOutOfTheNewList() {
        // 22 texts make pages of 20 and 2; the first text alone gets the 诗 category.
        repeat(22) { server.ocr.addText(me.id, "书页${it + 1}", "第${it + 1}页。") }
        synchronized(server) { server.ocr.textsOf(me.id).first().category = "诗" }
        // The second page's answer is held until the filter has changed and its own list stands; the
        // app's reads run on IO meanwhile, as on a device.
        (effects as MainThreadEffects).ioOffMain = true
        // The stub's MockWebServer is reached by reflection so its dispatcher can be wrapped, and
        // plain is kept to restore it.
        val web = com.melvania.stub.StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        val plain = web.dispatcher
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only page 2 requests are held; every other request goes straight to the original
                // dispatcher.
                if (request.requestUrl?.queryParameter("page") != "2") return plain.dispatch(request)
                asked.countDown()
                // Holds the answer until release, at most 30 s, then counts answered once the
                // reply is built.
                release.await(30, TimeUnit.SECONDS)
                return plain.dispatch(request).also { answered.countDown() }
            }
        }
        try {
            openKnowledge()
            click("识别文本库")
            waitFor("书页22", exact = true)
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多（20/22）"))
            click("加载更多（20/22）")
            // The page-2 request is now in flight and held.
            assertTrue(asked.await(30, TimeUnit.SECONDS))
            // Switches to the 诗 filter while page 2 is pending; its list holds only 书页1.
            click("诗 1")
            compose.waitUntil(20_000) { Snapshot.sendApplyNotifications(); compose.onAllNodes(hasText("书页22")).fetchSemanticsNodes().isEmpty() }
            waitFor("书页1", exact = true)
            release.countDown()
            assertTrue(answered.await(30, TimeUnit.SECONDS))
            // A second for the late page to reach the screen if the app were to let it.
            Thread.sleep(1_000)
            compose.waitForIdle()
            Snapshot.sendApplyNotifications()
            compose.onNodeWithText("书页1").assertExists()
            // Neither 书页2 from the stale page nor a load-more button may appear in the filtered
            // list.
            compose.onAllNodes(hasText("书页2", substring = false)).assertCountEquals(0)
            compose.onAllNodes(hasText("加载更多", substring = true)).assertCountEquals(0)
        } finally {
            // Releasing again lets a held dispatcher thread return if the test failed early, and
            // the original dispatcher goes back.
            release.countDown()
            web.dispatcher = plain
        }
    }

    @Test fun ocrTextsGoIntoAReferenceBase() {
        val baseId = server.knowledge.addBase(me.id, "摘录")
        val textId = server.ocr.addText(me.id, "书页一", "山高水长，来日方长。")
        openKnowledge()
        click("摘录")
        click("从识别文本添加")
        click("书页一")
        click("添加")
        waitFor("已加入 1 段")
        val entry = server.knowledge.entriesOf(baseId).single()
        // The entry keeps the text's title and content and points back to it as ocr:<id>.
        assertEquals(listOf("书页一", "ocr:$textId", "山高水长，来日方长。"), listOf(entry.title, entry.sourcePath, entry.content))
        // Adding it records one usage on the OCR text.
        assertEquals(1, server.ocr.textsOf(me.id).single().usages.size)
    }

    @Test fun gb18030BookIsUploadedForTheDesktopShelfAndListedThere() {
        TestDocs.install()
        // About 24,000 characters, read below in GB18030.
        val text = "第一章 风起\n" + "山雨欲来风满楼。".repeat(3000)
        TestDocs.file("书/旧书.txt", text.toByteArray(Charset.forName("GB18030")))
        val ws = openShelf()
        desktopShows("", "书架是空的")
        waitFor("书架还是空的。")
        click("从手机导入参考书")
        click("选择 TXT 或 Markdown")
        pick(TestDocs.doc("书/旧书.txt"))
        click("编码：UTF-8")
        // The encoding is switched from the default UTF-8 before importing.
        click("GB18030")
        click("开始导入")
        val action = shelfAction()
        assertEquals(listOf("import", "旧书"), listOf(action.getString("action"), action.getString("title")))
        // Parts are found by the id the import action carried, and joined in path order they are
        // the original text.
        val parts = server.nodes.inWorkspace(ws.id).filter { !it.isDir && it.path.contains(action.getString("id")) }
        assertEquals(text, parts.sortedBy { it.path }.joinToString("") { it.text })
        desktopShows("{\"id\":\"b1\",\"title\":\"旧书\",\"chars\":${text.length}}", "已加入《旧书》")
        // The phone lists the book with the character count the desktop reported.
        waitFor("《旧书》· ${text.length} 字")
    }

    @Test fun aStyleStudyOfAShelfBookRunsThroughToItsSavedResult() {
        val baseId = server.knowledge.addBase(me.id, "文风库")
        openShelf()
        val book = "{\"id\":\"b1\",\"title\":\"旧书\",\"chars\":90000}"
        desktopShows(book, "书架上有《旧书》")
        tap("研究")
        tap("文风蒸馏")
        tap("从参考书抽取样本")
        // The sample request names book b1 with a count of 8.
        assertEquals("style-sample b1 8", shelfAction().run { "${getString("action")} ${getString("id")} ${getInt("count")}" })
        val sample = ",\"sample\":{\"bookId\":\"b1\",\"count\":8,\"sampleHash\":7,\"parts\":[{\"label\":\"开头\",\"chars\":3000}]}"
        desktopShows(book, "已抽取样本", sample)
        tap("交给助手蒸馏文风")
        val study = queuedTask()
        // The study is a separate writing job, told apart by the kind read from its annotation
        // body.
        assertEquals("style-study", WritingJobs.jobKind(server.annotations[study.annotationId]!!.body))
        server.agent.claim(study.id)
        server.agent.finish(study.id)
        tap("核对文风结果")
        assertEquals("style-review ${study.annotationId}", shelfAction().run { "${getString("action")} ${getString("annotationId")}" })
        // resultHash 9 here is what style-save must send back, with the base chosen as target.
        val result = ",\"result\":{\"sampleHash\":7,\"protocol\":\"v6\",\"resultHash\":9,\"result\":{\"voice\":\"冷峻\"}},\"resultAnnotationId\":\"${study.annotationId}\""
        desktopShows(book, "结果已核对", sample + result)
        waitFor("文风库", exact = true)
        tap("存为文风")
        assertEquals("style-save $baseId 9", shelfAction().run { "${getString("action")} ${getString("baseId")} ${getLong("resultHash")}" })
        desktopShows(book, "已保存文风", "$sample$result,\"savedAs\":\"文风库 · 旧书\"")
        waitFor("已保存：文风库 · 旧书")
    }

    /**
     * Native graphics mode renders real pixels, so the drawn text is there to recognise.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoTextIsRecognizedStoredAndListed() {
        TestDocs.install()
        val photo = Bitmap.createBitmap(600, 160, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.WHITE)
            drawText("山高水长", 40f, 100f, Paint().apply { textSize = 48f; color = Color.BLACK; isAntiAlias = true })
        }
        // A 600×160 white image with black 48 px text, stored as a PNG document for the picker.
        TestDocs.file("相册/书页.png", ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        // The recognizer's Tasks.await refuses the main thread: its withContext(Dispatchers.IO) block runs off it.
        (effects as MainThreadEffects).ioOffMain = true
        openKnowledge()
        click("拍照识字")
        click("选择照片开始识别")
        pick(TestDocs.doc("相册/书页.png"))
        // The recognized text joins the screen's list once it is stored.
        waitFor("山高水长", 60_000)
        // The server stores exactly the recognised words.
        assertEquals("山高水长", server.ocr.textsOf(me.id).single().textContent)
        click("识别文本库")
        waitFor("搜索文本")
        // In the library the text is listed under the photo's file name.
        waitFor("书页.png")
    }
}
