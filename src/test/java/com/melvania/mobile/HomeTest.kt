/*
 * Home screen UI tests against the stub server, plus two helpers other test classes use:
 * seedAnnotations, which writes a one-chapter workspace and its annotations through the app's own
 * Api, and waitForHomeLoaded. Tests cover the workspace list, the annotations tab's paging, status
 * chips, batch changes and back navigation, and what the realtime link pushes: list reloads, a
 * background notification, a plan change and relinking after a close. Seeding needs a signed-in
 * Api, so tests wait for the account name 青羽 on screen before calling it.
 */
package com.melvania.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollAction
import org.junit.Assert.assertEquals
import org.junit.Test

/** A workspace with one chapter and n annotations on its lines, made through the app's own Api once signed in. */
internal fun AppTest.seedAnnotations(n: Int, name: String = "长夜", wsId: String? = null): List<String> {
    // An existing workspace id skips creating one; otherwise the new workspace's id is read from
    // the Api reply.
    val ws = wsId ?: Api.createWorkspace(name).getString("id")
    val node = server.nodes.writeText(ws, "第001章.md", (1..n).joinToString("\n") { "第${it}行" })
    // Annotation k covers line k alone with body 批注k; ids come back in line order, so ids[1] is
    // 批注2.
    return (1..n).map { Api.createAnnotation(node.id, it, it, "批注$it", false, null, null, null, null).getString("id") }
}

/** Home has shown what its first load fetched: usage, quota and traffic (its requests are all answered). */
internal fun AppTest.waitForHomeLoaded() = listOf("累计", "今日剩余", "最近：").forEach { waitForText(it) }

@OptIn(ExperimentalTestApi::class)
class HomeTest : AppTest() {
    private fun openAnnotationsTab() {
        compose.onNodeWithText("我的批注").performClick()
    }

    @Test fun workspaceListShowsTheServersWorkspacesAndOpensOne() {
        val me = server.auth.addAccount(EMAIL, PASSWORD, "青羽")
        server.workspaces.create(me, "长夜")
        login()
        waitForText("长夜")
        compose.onNodeWithText("长夜").performClick()
        // Home's create button disappearing shows the workspace opened.
        compose.waitUntilDoesNotExist(hasText("新建空间"))
    }

    @Test fun creatingAndDeletingAWorkspaceChangeTheList() {
        login()
        waitForText("新建空间")
        compose.onNodeWithText("新建空间").performClick()
        compose.onNodeWithText("空间名称").performTextInput("新书")
        compose.onNodeWithText("创建").performScrollTo().performClick()
        waitForText("空间已创建")
        waitForText("新书")
        compose.onNode(hasContentDescription("删除空间")).performSemanticsAction(SemanticsActions.OnClick)  // the snackbar may cover it
        compose.onNodeWithText("删除").performClick()
        compose.waitUntilDoesNotExist(hasText("新书"))
        assertEquals(0, server.workspaces.all.size)
    }

    @Test fun annotationsTabPagesUntilAllAreLoaded() {
        login()
        waitForText("青羽")
        seedAnnotations(35)
        openAnnotationsTab()
        // 批注35 on screen means the first page is in.
        waitForText("批注35")
        // Scrolling to the end shows the footer, which loads the next page; again until none is left.
        compose.waitUntil(30_000) {
            // performScrollToNode throws while no node reads 已全部加载, so each failure is caught and
            // the poll tries again until 30 s pass.
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("已全部加载", substring = true)) }.isSuccess
        }
        waitForText("已全部加载（共 35 条）")
    }

    @Test fun statusFilterShowsOnlyThatStatus() {
        login()
        waitForText("青羽")
        val ids = seedAnnotations(3)
        // The status is changed straight in the server's store, under a lock on the server object.
        synchronized(server) { server.annotations.setStatus(server.annotations[ids[1]]!!, "resolved") }
        openAnnotationsTab()
        waitForText("已解决 (1)")
        compose.onNodeWithText("已解决 (1)").performClick()
        // ids[1] was resolved, so the 已解决 chip leaves 批注2 alone; 批注1 and 批注3 stay pending.
        compose.waitUntilDoesNotExist(hasText("批注1"))
        compose.onNodeWithText("批注2").assertExists()
        assertEquals(0, compose.onAllNodesWithText("批注3").fetchSemanticsNodes().size)
    }

    @Test fun chipCountsAreTheAccountsWhicheverChipIsPicked() {
        login()
        waitForText("青羽")
        val ids = seedAnnotations(31)
        synchronized(server) { server.annotations.setStatus(server.annotations[ids[0]]!!, "waiting_user") }
        openAnnotationsTab()
        waitForText("全部 (31)")   // more than the first page holds
        compose.onNodeWithText("等我确认 (1)").performClick()
        // After picking 等我确认 only 批注1 stays listed, yet the chips still count 30 pending and 31 in
        // all.
        compose.waitUntilDoesNotExist(hasText("批注31"))
        compose.onNodeWithText("待处理 (30)").assertExists()
        compose.onNodeWithText("全部 (31)").assertExists()
    }

    @Test fun backFromAReaderLandsOnTheTabItLeft() {
        login()
        waitForText("青羽")
        seedAnnotations(1)
        openAnnotationsTab()
        waitForText("阅读器中查看")
        compose.onNodeWithText("阅读器中查看").performClick()
        // The reader is open once the tab's label is gone; back should return to the tab, shown by
        // its 全部 (1) chip.
        compose.waitUntilDoesNotExist(hasText("我的批注"))
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("全部 (1)")
    }

    @Test fun batchStatusChangesTheSelectedOnes() {
        login()
        waitForText("青羽")
        val ids = seedAnnotations(3)
        openAnnotationsTab()
        waitForText("批注3")
        compose.onNodeWithText("批注3").performTouchInput { longClick() }
        compose.onNodeWithText("批注2").performClick()
        compose.onNodeWithText("批量解决").performClick()
        waitForText("已更新 2 条批注")
        assertEquals(listOf("pending", "resolved", "resolved"), ids.map { server.annotations[it]!!.status })
    }

    @Test fun realtimeAnnotationUpdateReloadsTheList() {
        login()
        waitForText("青羽")
        val id = seedAnnotations(1).single()
        compose.onNodeWithText("我的批注").performClick()
        compose.onNodeWithText("我的空间").performClick()   // the workspace list subscribes the link to 长夜
        waitForText("长夜")
        openAnnotationsTab()
        waitForText("批注1")
        // The desktop answers; each answer is pushed to the app until the list shows the new status.
        for (i in 0..5) {
            // Only the first reply sets resolved; later ones add a reply with no status, and each
            // round waits up to 2 s for the chip.
            server.annotations.desktopReply(id, "改好了 $i", if (i == 0) "resolved" else null)
            if (runCatching { waitForText("已解决 (1)", 2_000) }.isSuccess) return
        }
        // A 1 ms wait makes the test fail through waitForText's own error when no reply got the
        // chip to show.
        waitForText("已解决 (1)", 1)
    }

    @Test fun annotationWaitingForMePostsASystemNotificationWhileInTheBackground() {
        val me = server.auth.addAccount(EMAIL, PASSWORD, "青羽")
        val ws = server.workspaces.create(me, "长夜")
        login()
        waitForText("长夜")
        val id = seedAnnotations(1, wsId = ws.id).single()
        // The realtime link must be open before the app leaves the foreground.
        compose.waitUntil(30_000) { server.realtime.linkCount(me.id) > 0 }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // CREATED takes the activity to the background while it still exists.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val notices = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        for (i in 0..20) {
            // Even rounds set waiting_user and odd ones processing, so the status keeps changing;
            // at most 21 rounds, stopping at the first notification.
            server.annotations.desktopReply(id, "要改哪一段？", if (i % 2 == 0) "waiting_user" else "processing")
            Thread.sleep(300)
            // Runs what the app posted to the main looper during the 300 ms sleep.
            ShadowLooper.idleMainLooper()
            if (notices.allNotifications.isNotEmpty()) break
        }
        // Exactly one notification is expected, however many rounds ran.
        val n = notices.allNotifications.single()
        assertEquals("批注在等你处理", n.extras.getString(Notification.EXTRA_TITLE))
        // Its content intent names the annotation as annotation:<id>.
        assertEquals("annotation:$id", Shadows.shadowOf(n.contentIntent).savedIntent.getStringExtra(EXTRA_NOTIFICATION_TARGET))
    }

    @Test fun aPlanChangeShowsOnThePlanCardWithoutARefresh() {
        val me = server.auth.account(EMAIL)
        server.workspaces.create(me, "长夜")   // the link opens once a workspace is subscribed
        login()
        waitForText("套餐：免费版")
        compose.waitUntil(30_000) { server.realtime.linkCount(me.id) > 0 }
        me.plan = "pro"   // only test code changes a plan; the server pushes entitlement.changed
        waitForText("套餐：Pro")
    }

    @Test fun realtimeRelinksSoonAfterTheServerClosesTheLink() {
        val me = server.auth.addAccount(EMAIL, PASSWORD, "青羽")
        server.workspaces.create(me, "长夜")
        login()
        waitForText("长夜")
        compose.waitUntil(30_000) { server.realtime.linkCount(me.id) > 0 }
        server.realtime.closeLinks(me.id)
        // The app answers the close at once and relinks after the 2 s backoff, not after the socket times out.
        compose.waitUntil(5_000) { server.realtime.linkCount(me.id) == 0 }
        compose.waitUntil(10_000) { server.realtime.linkCount(me.id) > 0 }
    }

    @Test fun notificationTargetOpensTheAnnotationsTab() {
        login()
        waitForText("我的空间")
        compose.activityRule.scenario.onActivity { it.notificationTarget = "annotations" }  // as onNewIntent sets it
        waitForText("全部批注")
    }
}
