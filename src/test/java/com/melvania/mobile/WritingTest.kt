/*
 * Compose UI tests of the writing tab, run under Robolectric against the in-process server
 * inherited from AppTest. Each test seeds accounts, workspaces, book profiles, files or desktop
 * agents straight into server, signs in, and taps through the screens by their visible Chinese
 * labels. It then checks the stored result on the server or in the phone's MobileBooks folder.
 * Network and agent work finish on other threads, so the tests poll with waitForText or waitUntil,
 * and blocks that read agent tasks, nodes or annotations while the app runs hold the server's
 * lock.
 */
package com.melvania.mobile

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.melvania.stub.Account
import com.melvania.stub.Workspace
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// On a 411dp screen Robolectric measures a wrap-content dialog at 320dp and then at full width on
// every pass, and a text field in it re-requests layout each time, so the app never idles: these
// tests use a 320dp-wide phone.
@Config(qualifiers = "w320dp-h891dp")
class WritingTest : AppTest() {
    /**
     * Set by signIn; the cover tests that skip signIn assign it themselves before logging in.
     */
    private lateinit var me: Account

    /** Signs in as an account that owns the given spaces (name to storage mode), in that order, hosted by [host]. */
    private fun signIn(vararg spaces: Pair<String, String>, plan: String = "free", host: String? = null): List<Workspace> {
        // Every test uses the same address, so each test has one account; the plan is set before
        // login so the app reads it on its first request.
        me = server.auth.addAccount("shelf@example.com", PASSWORD, "书虫").also { it.plan = plan }
        // Spaces are created in argument order and each is attached to host (null when none is
        // given); the returned list lets a test destructure the spaces it needs.
        val made = spaces.map { (name, mode) -> server.workspaces.create(me, name, mode).also { server.workspaces.attachHost(it, host) } }
        login("shelf@example.com")
        // Waits for the first screen after login, so the 写作 tab is only tapped once login has
        // finished.
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        return made
    }

    private fun openMaterials(link: String) {
        // Both the 资料 section and the link inside it are scrolled into view before the click.
        compose.onNodeWithText("资料").performScrollTo().performClick()
        compose.onNodeWithText(link).performScrollTo().performClick()
    }

    @Test fun addingASpaceToTheShelfMakesItTheBook() {
        // Neither space is a book yet, so the shelf first shows every space, including 杂物.
        val (_, snow) = signIn("杂物" to "local", "雪夜" to "local")
        waitForText("《杂物》")
        compose.onNodeWithText("加入书架").performClick()
        waitForText("把已有空间加入书架")
        // The title can match more than one node while the dialog is open; the last match is
        // taken.
        compose.onAllNodesWithText("《雪夜》").onLast().performScrollTo().performClick()
        waitForText("已加入书架：《雪夜》")
        assertTrue(server.books.profiles.getValue(snow.id).getBoolean("isBook"))
        waitForText("《雪夜》")
        // Once a space is a book, the shelf holds books only.
        compose.onAllNodesWithText("《杂物》").assertCountEquals(0)
    }

    @Test fun editingTheProfileSavesGenreAndTargetChapters() {
        val (book) = signIn("雪夜" to "local")
        // The profile title 雪夜行 differs from the space name 雪夜, so the waits below prove that the
        // shelf and the save message use the profile title.
        server.books.profiles[book.id] = JSONObject().put("workspaceId", book.id).put("isBook", true).put("title", "雪夜行").put("updatedAt", 1L)
        waitForText("《雪夜行》")
        openMaterials("编辑书档案")
        waitForText("悬疑")
        compose.onNodeWithText("悬疑").performScrollTo().performClick()
        // Clearing first keeps 120 from being appended to whatever the field already held.
        compose.onNodeWithText("计划章数").performTextClearance()
        compose.onNodeWithText("计划章数").performTextInput("120")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitForText("已保存《雪夜行》的书档案")
        val saved = server.books.profiles.getValue(book.id)
        assertEquals("悬疑", saved.getString("genre"))
        assertEquals(120, saved.getInt("targetChapters"))
        // The title was not edited, yet it is still there after the save, so the write keeps
        // untouched fields.
        assertEquals("雪夜行", saved.getString("title"))
    }

    @Test fun theBookHomeStartsTheFirstChapterOnTheHost() {
        // Expected result: the chapter number is padded to three digits in the file name but not
        // in the heading, and the title follows an underscore; the heading is followed by a blank
        // line.
        val (book) = signIn("雪夜" to "local", host = "书房电脑")
        waitForText("还没有正文，先新建第一章")
        compose.onNodeWithText("开始写第一章").performClick()
        compose.onNodeWithText("标题（可空，会出现在文件名里）").performTextInput("追踪")
        compose.onNodeWithText("创建并打开").performScrollTo().performClick()
        // Creation is asynchronous, so the test polls the server until the file appears.
        compose.waitUntil(30_000) { server.nodes.find(book.id, "正文/第001章_追踪.md") != null }
        assertEquals("# 第1章 追踪\n\n", server.nodes.find(book.id, "正文/第001章_追踪.md")!!.text)
    }

    @Test fun aSavedSynopsisReadsBack() {
        val (book) = signIn("雪夜" to "cloud")
        waitForText("《雪夜》")
        openMaterials("简介")
        // The field only matches once it is editable and enabled, so typing waits for it.
        val field = hasSetTextAction() and isEnabled()
        compose.waitUntil(30_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextInput("少年在雪夜里寻找失踪的师父。")
        compose.onNodeWithText("保存简介").performClick()
        waitForText("已保存《雪夜》的简介")
        // Only the end of the file is compared, followed by one newline.
        assertTrue(server.nodes.find(book.id, "立项规划/作者简介.md")!!.text.endsWith("少年在雪夜里寻找失踪的师父。\n"))
        // Opening 简介 again reads the saved text back rather than keeping what was typed.
        compose.onNodeWithText("简介").performScrollTo().performClick()
        waitForText("少年在雪夜里寻找失踪的师父。")
    }

    @Test fun aMaterialOfASubscribedLibraryIsChosenForTheBook() {
        // The library with its one entry exists before sign-in, so the account starts unsubscribed
        // and the page says so.
        val official = server.knowledge.addBase(null, "官方素材", "雨夜描写" to "檐下的雨连成了线。")
        val (book) = signIn("雪夜" to "cloud")
        waitForText("《雪夜》")
        openMaterials("素材工坊")
        waitForText("还没有订阅官方库")
        compose.onNodeWithText("管理库").performClick()
        compose.onNodeWithText("订阅").performClick()
        waitForText("取消订阅")
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("雨夜描写").performClick()
        waitForText("檐下的雨连成了线。")
        compose.onNodeWithText("加入本书").performClick()
        waitForText("移出本书")
        // The chosen material is stored in the book profile under settings.materialIds, by the
        // entry's server id.
        val ids = server.books.profiles.getValue(book.id).getJSONObject("settings").getJSONArray("materialIds")
        assertEquals(server.knowledge.entriesOf(official).single().id, ids.getString(0))
        compose.onNodeWithText("返回素材库").performClick()
        // Back on the library, the chosen materials are listed with numbers, starting at 1.
        waitForText("1. 雨夜描写")
    }

    @Test fun aLocalBookIsCreatedOpenedAndDeleted() {
        // Signs in with no spaces on a pro plan, so the local shelf starts at zero books.
        signIn(plan = "pro")
        waitForText("本机（0）")
        compose.onNodeWithText("新建本机书").performScrollTo().performClick()
        compose.onNodeWithText("书名").performTextInput("手机稿")
        compose.onNodeWithText("创建").performClick()
        // The new book opens in the phone agent's chat.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("本机（", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals("手机稿", MobileBooks.list(compose.activity).single().title)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("本机（1）")   // back on the 写作 tab it left
        // A long press opens the menu that holds 删除.
        compose.onNodeWithText("手机稿").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        waitForText("本机（0）")
        assertTrue(MobileBooks.list(compose.activity).isEmpty())
    }

    @Test fun aFreeAccountSeesTheGateOnLocalBooks() {
        // The default free plan is used, so local books are gated.
        signIn()
        waitForText("手机写作需要 Pro 或 Ultra，点击查看订阅")
        compose.onNodeWithText("新建本机书").performScrollTo().performClick()
        // It leads to the subscription page, not to the create dialog.
        waitForText("免费版")
        // None of the create dialog's text is shown.
        compose.onAllNodesWithText("只存在这台手机的应用私有目录里", substring = true).assertCountEquals(0)
    }

    @Test fun aConfirmedCoverPreviewIsSavedToTheCloudBook() {
        // The desktop has to be registered on a host space before login, so this test builds the
        // account and both spaces itself instead of calling signIn.
        me = server.auth.addAccount("shelf@example.com", PASSWORD, "书虫")
        val book = server.workspaces.create(me, "雪夜", "cloud")
        val host = server.workspaces.create(me, "书房", "local")
        server.agent.registerDesktop(host, "书房电脑", listOf("m1" to "云端助手 A"), imageModels = listOf("img" to "自有图片服务"))
        login("shelf@example.com")
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        waitForText("《雪夜》")
        openMaterials("书封")
        // The 20-second wait gives the host's desktop name time to appear.
        waitForText("托管在「书房电脑」", 20_000)
        compose.onNodeWithText("书房").performClick()
        waitForText("制作书籍封面")
        compose.onNodeWithText("笔名").performTextInput("北风")
        compose.onNode(hasSetTextAction() and hasText("简介")).performTextInput("少年在雪夜里寻找失踪的师父。")
        compose.onNodeWithText("生成封面").performScrollTo().performClick()
        // Polls until the phone has filed an agent task; its annotationId names the preview file
        // and receives the desktop's reply.
        compose.waitUntil(30_000) { synchronized(server) { server.agent.tasks.isNotEmpty() } }
        val annId = synchronized(server) { server.agent.tasks.values.single().annotationId }
        // The desktop draws the preview into the host's space and waits for the phone's choice.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.nodes.write(host.id, "写作任务/书籍封面-预览-$annId.png", png)
        // The waiting_user state is what the phone waits for before 确认 becomes usable.
        server.annotations.desktopReply(annId, "封面预览已生成", "waiting_user")
        // Waits until a 确认 node is enabled, and then clicks that enabled node.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("确认") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("确认") and isEnabled()).performScrollTo().performClick()
        compose.waitUntil(30_000) { synchronized(server) { server.nodes.find(book.id, "写作任务/书籍封面.png") != null } }
        // The saved cover must be byte-for-byte the preview, so it is copied rather than
        // re-encoded.
        assertTrue(png.contentEquals(server.nodes.find(book.id, "写作任务/书籍封面.png")!!.bytes))
        // After saving, the phone replies on the same annotation to say where the cover went.
        compose.waitUntil(30_000) { synchronized(server) { server.annotations[annId]!!.replies.any { it.getString("body") == "【封面】已保存到云空间" } } }
    }

    @Test fun aConfirmedCoverPreviewIsSavedIntoTheLocalBook() {
        me = server.auth.addAccount("shelf@example.com", PASSWORD, "书虫").also { it.plan = "pro" }
        val host = server.workspaces.create(me, "书房", "local")
        server.agent.registerDesktop(host, "书房电脑", listOf("m1" to "云端助手 A"), imageModels = listOf("img" to "自有图片服务"))
        // The local book is created directly on the device before login, so the shelf opens at one
        // book.
        val book = MobileBooks.create(compose.activity, "手机稿")
        login("shelf@example.com")
        waitForText("我的批注")
        compose.onNodeWithText("写作").performClick()
        waitForText("本机（1）")
        // The card's own row scrolls sideways; the page scrolls it into view.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("本机（1）"))).performScrollToNode(hasText("书封"))
        compose.onNodeWithText("书封").performClick()
        waitForText("为《手机稿》制作封面")
        // The match is restricted to the dialog, since 书房 can match outside it as well.
        compose.onNode(hasText("书房") and hasAnyAncestor(isDialog())).performClick()
        waitForText("制作书籍封面")
        compose.onNodeWithText("笔名").performTextInput("北风")
        compose.onNode(hasSetTextAction() and hasText("简介")).performTextInput("少年在雪夜里寻找失踪的师父。")
        compose.onNodeWithText("生成封面").performScrollTo().performClick()
        compose.waitUntil(30_000) { synchronized(server) { server.agent.tasks.isNotEmpty() } }
        val annId = synchronized(server) { server.agent.tasks.values.single().annotationId }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.nodes.write(host.id, "写作任务/书籍封面-预览-$annId.png", png)
        server.annotations.desktopReply(annId, "封面预览已生成", "waiting_user")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("确认") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("确认") and isEnabled()).performScrollTo().performClick()
        // The phone book keeps its cover as cover.png in its own folder.
        val cover = java.io.File(MobileBooks.bookDir(MobileBooks.root(compose.activity), book.id), "cover.png")
        compose.waitUntil(30_000) { cover.isFile }
        assertTrue(png.contentEquals(cover.readBytes()))
        // The reply text for a phone book differs from the cloud one.
        compose.waitUntil(30_000) { synchronized(server) { server.annotations[annId]!!.replies.any { it.getString("body") == "【封面】已保存到手机" } } }
    }

    @Test fun aCoverIsRereadOnlyWhenItsVersionChangesAndSavedOnlyAgainstTheVersionRead() {
        val (book) = signIn("雪夜" to "cloud")
        // Each image's width identifies which version was decoded.
        fun png(w: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(w, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The sha256 returned by the write is the revision that refreshCover is expected to
        // record.
        val first = server.nodes.write(book.id, "写作任务/书籍封面.png", png(4)).sha256
        val image = mutableStateOf<ImageBitmap?>(null)
        val revision = mutableStateOf<String?>(null)
        runBlocking { refreshCover(book.id, image, revision) }
        assertEquals(4, image.value!!.width)
        assertEquals(first, revision.value)
        // Same version: the cover is not decoded again.
        image.value = null
        runBlocking { refreshCover(book.id, image, revision) }
        assertNull(image.value)
        // A new write changes the sha256, so the next refresh decodes the image of width 5.
        server.nodes.write(book.id, "写作任务/书籍封面.png", png(5))
        runBlocking { refreshCover(book.id, image, revision) }
        assertEquals(5, image.value!!.width)
        // A save against the version read before the change is refused.
        val stale = runCatching { Api.saveCloudBookCover(book.id, png(6), first) }.exceptionOrNull()
        assertEquals("VERSION_CONFLICT", (stale as ApiException).code)
        Api.saveCloudBookCover(book.id, png(6), revision.value!!)
        assertTrue(png(6).contentEquals(server.nodes.find(book.id, "写作任务/书籍封面.png")!!.bytes))
    }
}
