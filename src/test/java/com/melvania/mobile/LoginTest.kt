/*
 * Drives the login flow through the compose rule and checks both the screens and what the server
 * inherited from AppTest recorded. login(), waitForText(), restart(), EMAIL and server come from
 * AppTest. Tests that need a changed session first alter server state, such as expiring access
 * tokens or resetting it, then call restart() and wait for the screen that follows.
 */
package com.melvania.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun startsOnLogin() {
        waitForText("登录你的写作空间")
        compose.onNodeWithText("记住我").assertIsDisplayed()
    }

    @Test fun rightPasswordReachesHome() {
        login()
        waitForText("青羽")
    }

    @Test fun wrongPasswordShowsServerMessage() {
        // A wrong password must surface the server's own error text, and the login heading must
        // still be shown afterwards.
        login(password = "wrong-one")
        waitForText("账号或密码错误")
        compose.onNodeWithText("登录你的写作空间").assertIsDisplayed()
    }

    @Test fun registeringLogsTheNewAccountIn() {
        waitForText("没有账号？注册")
        compose.onNodeWithText("没有账号？注册").performClick()
        compose.onNodeWithText("邮箱").performTextInput("new@example.com")
        compose.onNodeWithText("笔名").performTextInput("新人")
        compose.onNodeWithText("密码").performTextInput("another-pass")
        compose.onNodeWithText("注册并登录").performClick()
        waitForText("我的空间")
        waitForText("新人")
    }

    @Test fun rememberedAccountIsFilledInAfterRestart() {
        waitForText("记住我")
        // Ticking the remember box before logging in is what keeps the account name through the
        // later logout and restart.
        compose.onNodeWithText("记住我").performClick()
        login()
        waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        waitForText("退出登录")
        compose.onNodeWithText("退出登录").performClick()
        waitForText("登录你的写作空间")
        restart()
        waitForText("登录你的写作空间")
        // The account field is expected to be prefilled with EMAIL, the account that login()
        // signed in with.
        compose.onNodeWithText("账号").assertTextContains(EMAIL)
    }

    @Test fun logoutReturnsToLogin() {
        login()
        waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        waitForText("退出登录")
        compose.onNodeWithText("退出登录").performClick()
        waitForText("登录你的写作空间")
        assertTrue(server.requests.any { it.path == "/api/v1/auth/logout" })
        // Logging out must both call the logout endpoint and leave the server holding zero refresh
        // tokens.
        assertEquals(0, server.auth.refreshTokenCount())
    }

    @Test fun expiredAccessTokenIsRefreshedAndTheRequestGoesThrough() {
        login()
        waitForHomeLoaded()
        // Clearing the log here means only requests made after the restart are counted below.
        server.requests.clear()
        server.auth.expireAccessTokens()
        restart()
        waitForHomeLoaded()
        // Home loads more than the profile at once: one refresh, then the profile goes through.
        val paths = server.requests.map { it.path }.filter { it == "/api/v1/me/profile" || it == "/api/v1/auth/refresh" }
        assertEquals(1, paths.count { it == "/api/v1/auth/refresh" })
        // The refresh must come before the profile request that follows it, so the profile call
        // succeeds with the new token.
        assertEquals(listOf("/api/v1/auth/refresh", "/api/v1/me/profile"), paths.takeLast(2))
    }

    @Test fun refusedRefreshEndsTheSessionOnLogin() {
        login()
        waitForHomeLoaded()
        server.auth.expireAccessTokens()
        // After the expiry and the reset, the refresh at startup is refused, so the app must show
        // the expiry message over the login screen.
        server.reset()
        restart()
        waitForText("登录已过期，请重新登录")
        compose.onNodeWithText("登录你的写作空间").assertIsDisplayed()
    }
}
