package com.melvania.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.Account
import com.melvania.stub.Workspace
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

// 320dp wide for the same reason as WritingTest: text fields in dialogs idle there.
@Config(qualifiers = "w320dp-h891dp")
class StoryTest : AppTest() {
    private lateinit var me: Account
    private lateinit var book: Workspace

    /** Signs in as the owner of one cloud book 《雪夜》 and opens a link of its book home. */
    private fun open(section: String, link: String) {
        me = server.auth.addAccount("story@example.com", PASSWORD, "书虫")
        book = server.workspaces.create(me, "雪夜", "cloud")
        server.books.profiles[book.id] = JSONObject().put("workspaceId", book.id).put("isBook", true).put("title", "雪夜").put("updatedAt", 1L)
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
        waitForText("记一条伏笔", 10_000)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("残剑的主人")
        compose.onNodeWithText("记入台账").performScrollTo().performClick()
        waitForText("已记入「残剑的主人」")
        waitForText("悬置中 (1)")
        compose.onNodeWithText("回收").performScrollTo().performClick()
        waitForText("已回收「残剑的主人」")
        assertEquals("resolved", server.story.hooks.values.single().getString("status"))
    }
}
