/*
 * Gives the Robolectric UI tests a shared base in which a rule chain first prepares the server and
 * only then launches MainActivity through the compose rule. Each test therefore opens on a fresh
 * login screen against known data. The helpers wait for text, fill in and submit the login form,
 * and recreate the activity. Subclasses may pass a coroutine context, which goes to the compose
 * rule as its effect context.
 */
package com.melvania.mobile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melvania.stub.StandInKeyStore
import com.melvania.stub.StubServer
import kotlin.coroutines.CoroutineContext
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val EMAIL = "writer@example.com"
const val PASSWORD = "secret123"

/** Starts the stand-in server (once), clears its data and adds the test account, before the app starts. */
class ServerRule : ExternalResource() {
    /**
     * The getter returns the one shared instance every time, so reset() in before() is what keeps
     * one test's data out of the next.
     */
    val server: StubServer get() = StubServer.shared
    override fun before() {
        StandInKeyStore.install()
        server.reset()
        server.auth.addAccount(EMAIL, PASSWORD, "青羽")
        // The session-expired flag lives in Api rather than on the server, so it must be cleared
        // here or an earlier test's expiry would carry over.
        Api.sessionExpired.value = false
    }
}

/** The app from its start: MainActivity under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTest(val effects: CoroutineContext = MainThreadEffects()) {
    private val serverRule = ServerRule()
    val compose = createAndroidComposeRule<MainActivity>(effects)
    val server: StubServer get() = serverRule.server

    /**
     * serverRule is the outer rule so its before() runs before the activity launches; the other
     * way round, the app could start before the test account exists.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(serverRule).around(compose)

    /**
     * Matches by substring, so any node whose text contains the given text ends the wait; it fails
     * after 30 seconds by default.
     */
    fun waitForText(text: String, timeoutMs: Long = 30_000) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring = true), timeoutMs)

    fun login(account: String = EMAIL, password: String = PASSWORD) {
        // Waiting for the login heading first keeps the typing from running before the form is
        // composed.
        waitForText("登录你的写作空间")
        compose.onNodeWithText("账号").performTextInput(account)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    fun restart() {
        // Rebuilds the activity within the same scenario; waitForIdle then lets the recomposition
        // settle before the test goes on.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }
}
