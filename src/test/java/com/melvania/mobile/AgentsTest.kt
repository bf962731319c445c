/*
 * Drives the assistant features end to end in the app against the stub server. These cover gateway
 * keys, prompts, provider settings, the phone-book agent, session slots, the prototype writer and
 * cloud writer runs. Helpers create a pro account and a phone-local book holding a chapter and a
 * draft, sign in, and open either the book's chat or 我的 → 助手; ask types an instruction and sends
 * it. Where a test needs one exact tool call, it types the tool name with JSON arguments.
 * Assertions read both screen text and the server's agent, gateway, node and request state.
 */
package com.melvania.mobile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melvania.stub.Account
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AgentsTest : AppTest() {
    /**
     * Adds a second account, 墨白, on the pro plan, so agent features are open to it.
     */
    private fun proAccount(): Account = server.auth.addAccount("pro@example.com", PASSWORD, "墨白").also { it.plan = "pro" }

    /** Signs in and opens the phone book 海边小镇 from the 写作 shelf. */
    private fun openBookChat(pro: Account = proAccount()): File {
        // The book is made before sign-in so it is already on the 写作 shelf when that is opened.
        val dir = localBook()
        login(pro.email)
        waitForText("我的批注")
        click("写作")
        click("海边小镇")
        return dir
    }

    /** Signs in and opens 我的 → 助手, the assistant center. */
    private fun openAssistantCenter(account: String = EMAIL) {
        login(account)
        click("我的")
        click("助手")
    }

    private fun click(text: String) {
        waitForText(text)
        // Scrolling is tried and its failure ignored, since performScrollTo throws for nodes
        // outside any scrollable container.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Waits up to 30 s until no node contains the text, matched as a substring.
     */
    private fun gone(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Meant for use with autoAdvance off. Each check moves the test clock by one frame, so the UI
     * advances only as fast as the polling.
     */
    private fun stepUntil(text: String) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A phone-local book, made the way the shelf makes one, with a chapter in it. */
    private fun localBook(): File {
        // Made through MobileBooks so the shelf lists it as it would a book created on the phone.
        val book = MobileBooks.create(compose.activity, "海边小镇")
        val dir = MobileBooks.bookDir(MobileBooks.root(compose.activity), book.id)
        File(dir, "正文").mkdirs()
        File(dir, "正文/第001章.md").writeText("潮水退了。")
        // 草稿.txt gives the delete tests a file to remove.
        File(dir, "草稿.txt").writeText("不要了")
        return dir
    }

    private fun ask(text: String) {
        waitForText("助手：青羽写作助手")
        compose.onNodeWithText("告诉助手要改什么…").performTextInput(text)
        click("发送")
    }

    @Test fun mintsAGatewayKeyAndRevokesIt() {
        openAssistantCenter()
        click("本机密钥")
        waitForText("有效")
        waitForText("mk-")
        click("撤销")
        click("确定")
        waitForText("已撤销 AppKey「手机写作」")
        waitForText("已撤销")
        // The gateway's single key is now inactive.
        assertFalse(server.gateway.keys.values.single().active)
        // The revoked key was this phone's: the next 本机密钥 mints a new one.
        click("本机密钥")
        compose.waitUntil(30_000) { server.gateway.keys.size == 2 }
        assertTrue(server.gateway.keys.values.last().active)
    }

    @Test fun createsAPromptAndDeletesIt() {
        openAssistantCenter()
        click("新建")
        compose.onNodeWithText("短码").performTextReplacement("polish")
        compose.onNodeWithText("名称").performTextReplacement("润色")
        compose.onNodeWithText("内容").performTextReplacement("把这段改得更顺。")
        compose.onNodeWithText("保存").performClick()
        waitForText("润色（/polish）")
        click("删除")
        // With the confirmation showing, two nodes read 删除; the second one is tapped to confirm.
        compose.onAllNodesWithText("删除")[1].performClick()
        gone("润色（/polish）")
    }

    @Test fun savesProviderSettingsAndTestsTheConnection() {
        val pro = proAccount()
        server.workspaces.create(pro, "长篇一号")
        openAssistantCenter(pro.email)
        click("添加供应商")
        compose.onNodeWithText("供应商名称").performTextReplacement("自有通道")
        // The API address points at the stub server's /v1, which answers the connection test.
        compose.onNodeWithText("API 地址").performTextReplacement(server.base + "/v1")
        compose.onNodeWithText("API 密钥").performTextReplacement("sk-test")
        compose.onNodeWithText("助手 ID").performTextReplacement("claude-sonnet-4")
        // The form shows 上下文 200000 once the assistant id is entered.
        waitForText("上下文 200000")
        click("测试连接")
        waitForText("连接成功")
        click("保存")
        waitForText("供应商已保存")
        // Saving counts the new provider's assistant on the assistant center.
        waitForText("1 个助手")
    }

    @Test fun bookAgentListsTheBookFilesThroughItsTools() {
        openBookChat()
        ask("这本书里都有什么？")
        // Listing entries start with d for folders and f for files.
        waitForText("d 正文/")
        waitForText("f 草稿.txt")
        compose.onNodeWithText("查看工具调用（1）").assertExists()
        // No agent session remains on the server once the listing is shown.
        assertTrue(server.agent.sessions.isEmpty())
    }

    @Test fun pathOutsideTheBookIsRefusedAndReported() {
        openBookChat()
        ask("read_file {\"path\":\"../../shared_prefs/melvania.xml\"}")
        waitForText("错误 PATH_TRAVERSAL")
        // The refused path is reported to a violations endpoint exactly once.
        assertEquals(1, server.requests.count { it.path!!.endsWith("/violations") })
    }

    @Test fun deleteWaitsForTheUsersConfirmation() {
        val dir = openBookChat()
        ask("delete_file {\"path\":\"草稿.txt\"}")
        // In some runs the dialog's focus on Cancel kept the auto-advancing test clock from going
        // idle under Robolectric: the clock moves by hand while the dialog comes up.
        compose.mainClock.autoAdvance = false
        stepUntil("助手要删除 草稿.txt，确定吗？")
        // Until 删除 is tapped, the file stays on disk.
        assertTrue(File(dir, "草稿.txt").exists())
        compose.onNodeWithText("删除").performClick()
        compose.mainClock.autoAdvance = true
        waitForText("已删除 草稿.txt")
        assertFalse(File(dir, "草稿.txt").exists())
    }

    @Test fun leavingTheChatMidRunReleasesTheSession() {
        openBookChat()
        ask("delete_file {\"path\":\"草稿.txt\"}")
        compose.mainClock.autoAdvance = false
        stepUntil("助手要删除 草稿.txt，确定吗？")
        compose.mainClock.autoAdvance = true
        // The run holds one server session while the confirmation waits.
        assertEquals(1, server.agent.sessions.size)
        // Recreating the activity leaves the chat mid-run, and the server's session count dropping
        // to zero shows the session was released.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(30_000) { server.agent.sessions.isEmpty() }
    }

    @Test fun sessionLimitListsTheSlotsAndReleasesOne() {
        val pro = proAccount()
        // A desktop chat session takes the plan's one slot before the phone's agent asks for one.
        server.agent.openSession(pro.id, "desktop_chat", "书房电脑")
        openBookChat(pro)
        ask("list_dir")
        waitForText("云端助手名额已满（套餐上限 1 个")
        waitForText("电脑端的云端助手对话（书房电脑）")
        click("释放")
        // 释放 ends the desktop's session on the server, after which the retry lists the book.
        compose.waitUntil(30_000) { server.agent.sessions.isEmpty() }
        click("释放名额后重试")
        waitForText("d 正文/")
    }

    @Test fun prototypeRunsOnAPaidPlanUntilTheDailyQuotaIsSpent() {
        // Files in mobile-books/_proto are what the prototype reads. The first send is refused
        // while the account is still on the free plan.
        File(compose.activity.filesDir, "mobile-books/_proto").mkdirs()
        File(compose.activity.filesDir, "mobile-books/_proto/笔记.txt").writeText("一条笔记")
        openAssistantCenter()
        click("试用手机写作助手（原型）")
        waitForText("青羽写作助手")
        compose.onNodeWithText("写作/读取指令").performTextInput("read_file {\"path\":\"笔记.txt\"}")
        click("发送")
        waitForText("错误：手机写作需要 Pro 或 Ultra")
        // Changing the plan on the server alone lets the next send through.
        val me = server.auth.account(EMAIL).also { it.plan = "pro" }
        click("发送")
        waitForText("最终回复")
        waitForText("一条笔记")
        compose.waitUntil(30_000) { server.agent.sessions.isEmpty() }
        // Recording 20.0 of agent calls uses up the day's quota, so the third send is refused.
        server.home.recordAgentCall(me, 20.0)
        click("发送")
        waitForText("错误：今天的云端助手额度已用完")
    }

    @Test fun cloudWriterCreatesARunAndRevertsIt() {
        val pro = proAccount()
        val ws = server.workspaces.create(pro, "云上的书")
        // This book exists only on the server, not as a local folder on the phone.
        server.nodes.writeText(ws.id, "正文/第001章.md", "旧的开头")
        login(pro.email)
        waitForText("我的批注")
        click("写作")
        click("继续写作")
        waitForText("青羽写作助手")
        compose.onNodeWithText("要助手在这本书里做什么").performTextInput(
            "edit_file {\"path\":\"正文/第001章.md\",\"old\":\"旧的开头\",\"new\":\"新的开头\"}")
        click("交给云端写作")
        waitForText("已完成")
        waitForText("改写 正文/第001章.md")
        // The edit lands on the server's node, and 撤销这次改动 later restores the old text there.
        assertEquals("新的开头", server.nodes.find(ws.id, "正文/第001章.md")!!.text)
        click("撤销这次改动")
        waitForText("已撤销 1 个文件")
        assertEquals("旧的开头", server.nodes.find(ws.id, "正文/第001章.md")!!.text)
    }
}
