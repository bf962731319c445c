/*
 * Checks account rules through Api alone, against the stub server that ServerRule supplies, with
 * nothing composed on screen. Api is set up with the application context before each test. The
 * proposal tests sign in as the app and call decideProposal, then compare the codes it throws or
 * the states it returns, and read the server's request log. The update test steps AppUpdate
 * through checkAsync, startDownload and dismiss, reading info, phase and errorText between calls.
 */
package com.melvania.mobile

import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @get:Rule val rule = ServerRule()
    private val server get() = rule.server

    @Before fun app() = Api.init(ApplicationProvider.getApplicationContext())

    // AppUpdate keeps its phase in Compose state, written here with no composition to take it:
    // apply it now, or the next UI test starts with changes Compose never sees applied.
    @After fun applyState() = Snapshot.sendApplyNotifications()

    /**
     * Returns the ApiException's code, or an empty string when the block completes, so comparing
     * against an expected code fails whenever the call goes through.
     */
    private fun refused(block: () -> Unit): String =
        try { block(); "" } catch (e: ApiException) { e.code }

    @Test fun approvingNeedsTheDiffThatTheServerShows() {
        val id = server.fileProposal()
        Api.login(EMAIL, PASSWORD)
        assertEquals("DIFF_NOT_VIEWED", refused { Api.decideProposal(id, true, null) })
        assertEquals("DIFF_MISMATCH", refused { Api.decideProposal(id, true, "-天黑了。") })
        assertEquals("approved", Api.decideProposal(id, true, Api.proposalDiff(id).getString("diff")).getString("state"))
        // Once the proposal is approved, a later rejection is refused as PROPOSAL_DECIDED instead
        // of replacing the decision.
        assertEquals("PROPOSAL_DECIDED", refused { Api.decideProposal(id, false, null) })
    }

    @Test fun aSkewedClockIsRetriedOnceAtTheServersTime() {
        val id = server.fileProposal()
        Api.login(EMAIL, PASSWORD)
        // 20 × 60,000 ms puts the account's clock 20 minutes ahead. Two POSTs to the decision path
        // mean one first attempt and exactly one retry.
        server.account.clockAheadMs = 20 * 60_000
        assertEquals("rejected", Api.decideProposal(id, false, null).getString("state"))
        assertEquals(2, server.requests.count { it.path == "/api/v1/private/proposals/$id/decision" })
    }

    @Test fun onlyANewerBuildIsOfferedAndAWrongHashIsRefusedUntilTheNextOffer() {
        val file = java.io.File("target/resources.ap_").readBytes()
        server.account.publishRelease("0.4.27", 37, file)
        runBlocking { AppUpdate.checkAsync(this) }
        // Build 37 is not offered, so info stays null.
        assertNull(AppUpdate.info)
        server.account.publishRelease("0.5.0", 38, file, sha256 = "0".repeat(64))
        runBlocking { AppUpdate.checkAsync(this) }
        assertEquals(38, AppUpdate.info?.buildNo)
        AppUpdate.startDownload()
        // Polls every 20 ms until the download leaves Downloading; only then is the final phase
        // read.
        while (AppUpdate.phase == AppUpdate.Phase.Downloading) Thread.sleep(20)
        assertEquals(AppUpdate.Phase.Failed, AppUpdate.phase)
        assertEquals("安装包校验失败，已删除重新下载试试", AppUpdate.errorText)
        AppUpdate.dismiss()
        // The next offer starts afresh: 立即更新, not the old failure and 重试.
        server.account.publishRelease("0.5.1", 39, file)
        runBlocking { AppUpdate.checkAsync(this) }
        assertEquals(listOf(39, AppUpdate.Phase.Idle, null), listOf(AppUpdate.info?.buildNo, AppUpdate.phase, AppUpdate.errorText))
        AppUpdate.dismiss()
    }
}
