package com.melvania.mobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.Account
import com.melvania.stub.Workspace
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WritingTest : AppTest() {
    private lateinit var me: Account

    /** Signs in as an account that owns the given spaces (name to storage mode), in that order. */
    private fun signIn(vararg spaces: Pair<String, String>): List<Workspace> {
        me = server.auth.addAccount("shelf@example.com", PASSWORD, "书虫")
        val made = spaces.map { (name, mode) -> server.workspaces.create(me, name, mode) }
        login("shelf@example.com")
        return made
    }

    private fun openMaterials(link: String) {
        compose.onNodeWithText("资料").performScrollTo().performClick()
        compose.onNodeWithText(link).performScrollTo().performClick()
    }

    @Test fun addingASpaceToTheShelfMakesItTheBook() {
        val (_, snow) = signIn("杂物" to "local", "雪夜" to "local")
        waitForText("《杂物》")
        compose.onNodeWithText("加入书架").performClick()
        waitForText("把已有空间加入书架")
        compose.onAllNodesWithText("《雪夜》").onLast().performScrollTo().performClick()
        waitForText("已加入书架：《雪夜》")
        assertTrue(server.books.profiles.getValue(snow.id).getBoolean("isBook"))
        waitForText("《雪夜》")
        // Once a space is a book, the shelf holds books only.
        compose.onAllNodesWithText("《杂物》").assertCountEquals(0)
    }

    @Test fun editingTheProfileSavesGenreAndTargetChapters() {
        val (book) = signIn("雪夜" to "local")
        server.books.profiles[book.id] = JSONObject().put("workspaceId", book.id).put("isBook", true).put("title", "雪夜行").put("updatedAt", 1L)
        waitForText("《雪夜行》")
        openMaterials("编辑书档案")
        waitForText("悬疑")
        compose.onNodeWithText("悬疑").performScrollTo().performClick()
        compose.onNodeWithText("计划章数").performTextClearance()
        compose.onNodeWithText("计划章数").performTextInput("120")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitForText("已保存《雪夜行》的书档案")
        val saved = server.books.profiles.getValue(book.id)
        assertEquals("悬疑", saved.getString("genre"))
        assertEquals(120, saved.getInt("targetChapters"))
        assertEquals("雪夜行", saved.getString("title"))
    }

    @Test fun aSavedSynopsisReadsBack() {
        val (book) = signIn("雪夜" to "cloud")
        waitForText("《雪夜》")
        openMaterials("简介")
        val field = hasSetTextAction() and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextInput("少年在雪夜里寻找失踪的师父。")
        compose.onNodeWithText("保存简介").performClick()
        waitForText("已保存《雪夜》的简介")
        assertTrue(server.nodes.find(book.id, "立项规划/作者简介.md")!!.text.endsWith("少年在雪夜里寻找失踪的师父。\n"))
        compose.onNodeWithText("简介").performScrollTo().performClick()
        waitForText("少年在雪夜里寻找失踪的师父。")
    }
}
