/*
 * UI tests that drive a workspace's file browser, reader, editor and file actions through the
 * screen while a stub server holds the data. openSpace builds the usual starting point: a
 * workspace for the signed-in account with a three-line chapter under 正文 and any extra files, then
 * it signs in, waits for Home's first load and opens the workspace. Tests then click labels and
 * check both what the screen shows and what the server stored. ws is set only by openSpace or
 * directly in the sync-center test, so every test that reads it must do one of those first.
 */
package com.melvania.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.melvania.stub.Workspace
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
class FilesTest : AppTest() {
    private lateinit var ws: Workspace

    /** A cloud space with a chapter folder, as the test account's; then the app opens it from Home's list. */
    private fun openSpace(vararg files: Pair<String, ByteArray>) {
        ws = server.workspaces.create(server.auth.account(EMAIL), "长夜")
        server.nodes.writeText(ws.id, "正文/第一章.txt", "第一行\n第二行\n第三行")
        // Extra files land before login, so the workspace's first listing already has them.
        files.forEach { (path, bytes) -> server.nodes.write(ws.id, path, bytes) }
        login()
        waitForHomeLoaded()
        click("长夜")
        waitForText("全部文件")
    }

    private fun click(text: String) {
        // Waits up to 30 s for the label; onNodeWithText then requires exactly one matching node,
        // so labels clicked this way must be unique on screen.
        compose.waitUntilAtLeastOneExists(hasText(text), 30_000)
        compose.onNodeWithText(text).performClick()
    }

    /** Types a name into the open name dialog and confirms; returns once the dialog is gone and the name listed. */
    private fun submitName(name: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        click("确定")
        // Waits for the text field to go before looking for the name, and matches it as a
        // substring because the listed name can differ from what was typed: 第二章 is listed as
        // 第二章.md.
        compose.waitUntilDoesNotExist(hasSetTextAction(), 30_000)
        compose.waitUntilAtLeastOneExists(hasText(name, substring = true), 30_000)
    }

    private fun openChapter() {
        click("正文")
        click("第一章.txt")
        waitForText("第二行")
    }

    @Test fun browsesIntoAFolderAndBack() {
        openSpace()
        click("正文")
        waitForText("第一章.txt")
        click("↑ 上一级")
        // Back at the root, which holds only the 正文 folder, so the summary counts 1 folder and 0
        // files.
        waitForText("全部文件 · 1 个文件夹 · 0 个文件")
    }

    @Test fun backFromAFileLandsInItsFolder() {
        openSpace()
        openChapter()
        // System back goes through the activity's dispatcher; the reader should give way to the
        // folder listing, recognised by its up entry, not to Home.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("↑ 上一级")
    }

    @Test fun createsRenamesAndDeletesAFolder() {
        openSpace()
        waitForText("云空间 · 协同读写与行级批注")
        compose.onNodeWithContentDescription("新建文件夹").performClick()
        submitName("番外")
        // A long press opens the row's menu with rename and delete.
        compose.onNodeWithText("番外").performTouchInput { longClick() }
        click("重命名")
        submitName("番外篇")
        assertEquals(true, server.nodes.find(ws.id, "番外篇")?.isDir)
        compose.onNodeWithText("番外篇").performTouchInput { longClick() }
        click("删除")
        waitForText("删除后不能在此还原")
        // The second 删除 click is the confirmation dialog's button.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntilDoesNotExist(hasText("删除文件"), 30_000)
        compose.waitUntilDoesNotExist(hasText("番外篇"), 30_000)
        assertNull(server.nodes.find(ws.id, "番外篇"))
    }

    @Test fun createsAChapterFile() {
        openSpace()
        click("正文")
        waitForText("第一章.txt")
        compose.onNodeWithContentDescription("新建章节").performClick()
        submitName("第二章")
        waitForText("第二章.md")
        // A new chapter is created as Markdown, with a level-one heading of its name followed by a
        // blank line.
        assertEquals("# 第二章\n\n", server.nodes.find(ws.id, "正文/第二章.md")?.text)
    }

    @Test fun readerShowsLinesAndTintsAnAnnotatedLine() {
        openSpace()
        val node = server.nodes.find(ws.id, "正文/第一章.txt")!!
        Api.createAnnotation(node.id, 2, 2, "这里要改", false, null, null, null, null)
        openChapter()
        waitForText("第 2–2 行 · 待处理")
        compose.onNodeWithText("这里要改").assertExists()
        compose.onNodeWithText("第三行").assertExists()
    }

    @Test fun selectingTwoLinesAddsAnAnnotation() {
        openSpace()
        val node = server.nodes.find(ws.id, "正文/第一章.txt")!!
        // 派给助手要有在线的托管电脑，否则按钮在读到电脑状态后就不可点
        server.agent.registerDesktop(ws, "书房电脑", listOf("m1" to "默认助手"))
        openChapter()
        compose.onNodeWithText("第二行").performClick()
        compose.onNodeWithText("第三行").performClick()
        waitForText("已选第 2–3 行")
        compose.onNodeWithText("批注").performClick()
        waitForText("为第 2–3 行添加批注")
        compose.onNode(hasSetTextAction() and hasText("添加批注...")).performTextInput("节奏太慢")
        click("添加批注并派给助手")
        // The server must hold the annotation before the dialog's field is expected to close.
        compose.waitUntil(30_000) { server.annotations.onFile(node.id).isNotEmpty() }
        compose.waitUntilDoesNotExist(hasSetTextAction(), 30_000)
        waitForText("节奏太慢")
        val a = server.annotations.onFile(node.id).single()
        assertEquals(listOf(2, 3, "第二行\n第三行", "节奏太慢"), listOf(a.startLine, a.endLine, a.quote, a.body))
    }

    @Test fun editsAndSavesText() {
        openSpace()
        openChapter()
        compose.onNodeWithContentDescription("更多").performClick()
        click("编辑")
        // The editor field holds the whole text once it contains the third line.
        compose.waitUntilAtLeastOneExists(hasSetTextAction() and hasText("第三行", substring = true), 30_000)
        compose.onNode(hasSetTextAction()).performTextReplacement("改过的第一行\n第二行")
        click("保存")
        waitForText("已保存")
        assertEquals("改过的第一行\n第二行", server.nodes.find(ws.id, "正文/第一章.txt")!!.text)
    }

    @Test fun savingOverAFileChangedElsewhereAsksAndCanOverwrite() {
        openSpace()
        openChapter()
        compose.onNodeWithContentDescription("更多").performClick()
        click("编辑")
        compose.waitUntilAtLeastOneExists(hasSetTextAction() and hasText("第三行", substring = true), 30_000)
        // The file changes on the server after the editor has loaded it, so saving meets a
        // conflict and offers to overwrite.
        server.nodes.writeText(ws.id, "正文/第一章.txt", "电脑上改过的")
        compose.onNode(hasSetTextAction()).performTextReplacement("手机上的版本")
        click("保存")
        click("覆盖保存")
        waitForText("已保存")
        assertEquals("手机上的版本", server.nodes.find(ws.id, "正文/第一章.txt")!!.text)
    }

    @Test fun syncCenterOpensDirectoryManagementAndSendsItsActions() {
        ws = server.workspaces.create(server.auth.account(EMAIL), "长夜")
        server.agent.registerDesktop(ws, "书房电脑", listOf("m1" to "默认助手"))
        login()
        waitForHomeLoaded()
        click("同步")
        click("管理目录订阅")
        click("打开目录管理")
        // Opening directory management leaves an annotation in the workspace, which is the test's
        // handle for the desktop's side.
        compose.waitUntil(30_000) { server.annotations.inWorkspace(ws.id).isNotEmpty() }
        val ann = server.annotations.inWorkspace(ws.id).single()
        // The desktop answers with a body whose HTML comment carries the sync state as JSON;
        // queueLength 2 is what the next line waits to see.
        server.annotations.desktopReply(ann.id, "目录状态<!--melvania-sync {\"status\":{\"phase\":\"idle\",\"queueLength\":2},\"page\":0,\"total\":0}-->", "waiting_user")
        waitForText("待上报 2 项")
        click("刷新")
        // Refresh is sent as a reply on the same annotation: a 【目录管理】 prefix followed by JSON.
        compose.waitUntil(30_000) { ann.replies.any { it.optString("body").startsWith("【目录管理】") } }
        val sent = JSONObject(ann.replies.last().getString("body").removePrefix("【目录管理】"))
        assertEquals("refresh" to 0, sent.getString("action") to sent.getInt("page"))
    }

    @Test fun binaryFileShowsItsSizeAndSavesACopy() {
        // 3000 bytes cycling through 0..250; 3000 / 1024 ≈ 2.93, shown as 2.9 KB.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        openSpace("资料/数据.bin" to bytes)
        click("资料")
        click("数据.bin")
        waitForText("2.9 KB · 整文件批注")
        click("保存到本地")
        val copy = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/copy.bin")
        // Plays the document picker: copy becomes the stream behind uri, and the app's pending
        // ACTION_CREATE_DOCUMENT request is taken and answered with RESULT_OK and that uri.
        compose.activityRule.scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerOutputStream(uri, copy)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("文件已保存")
        // What the app wrote through the picked uri is the server file byte for byte.
        assertArrayEquals(bytes, copy.toByteArray())
    }

    @Test fun binaryFileOpensInAnotherApp() {
        val bytes = ByteArray(300) { it.toByte() }
        openSpace("资料/数据.bin" to bytes)
        click("资料")
        click("数据.bin")
        click("用其他应用打开")
        val shadow = shadowOf(compose.activity)
        // Waits until the app has started an activity; the started intent carries the VIEW intent
        // in EXTRA_INTENT.
        compose.waitUntil(30_000) { shadow.peekNextStartedActivity() != null }
        val view = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The VIEW intent's uri reads back through the app's content resolver as the same 300
        // bytes.
        assertArrayEquals(bytes, compose.activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test fun imageOpensInPreview() {
        // A 4×3 PNG made in memory, so the file is a real image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openSpace("资料/封面.png" to png.toByteArray())
        click("资料")
        click("封面.png")
        compose.waitUntilAtLeastOneExists(hasContentDescription("封面.png"), 30_000)
    }
}
