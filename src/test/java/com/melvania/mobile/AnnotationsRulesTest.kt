/*
 * Exercises the pure functions behind annotation steps, job and run markers, queue hints, session
 * slot parsing and the dispatch panel's phase, mostly by feeding hand-built values and comparing
 * results. ann builds the AnnotationInfo that statusOf reads. The last test signs in against the
 * shared stub server and runs finishSession against a Compose state holding the slot list. It
 * checks both a successful end and one the server refuses.
 */
package com.melvania.mobile

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.melvania.stub.StandInKeyStore
import com.melvania.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the annotation detail and DispatchPanel rest on. */
@RunWith(RobolectricTestRunner::class)
class AnnotationsRulesTest {
    /**
     * Builds an annotation with the given status. The task id t1 is set only when an agent status
     * is given, and error fills agentError.
     */
    private fun ann(status: String, agent: String?, error: String? = null) =
        AnnotationInfo("a1", "n1", 0, 0, "", "body", status, 0, agent, agentError = error, agentTaskId = agent?.let { "t1" })

    @Test fun annotationStepsFollowTheTask() {
        // With no task status there are no steps at all.
        assertNull(annotationSteps("pending", null, null))
        val queued = annotationSteps("pending", "queued", "t1")!!
        assertEquals("active", queued[1].state)
        // A queued task makes the second step active, with a hint about waiting for the desktop to
        // claim it.
        assertTrue(queued[1].hint!!.contains("等待托管电脑领取"))
        val failed = annotationSteps("pending", "failed", "t1")!!
        // A failed task leaves the first step done and stops the other three.
        assertEquals(listOf("done", "stopped", "stopped", "stopped"), failed.map { it.state })
        // waiting_user wins over a task that still reports running
        assertEquals("waiting", annotationSteps("waiting_user", "running", "t1")!![2].state)
        // A dead task on a resolved annotation still marks the last step done.
        assertEquals("done", annotationSteps("resolved", "dead", "t1")!![3].state)
    }

    @Test fun jobMarkersRoundTripAndAreStripped() {
        val body = WritingDispatch.jobBody(WritingJobKind.BATCH, "长夜", "续写", JobCarrier("n1", "正文/第1章.md"),
            "  写三章  ", WritingJobSpec.Batch(3, "m1"))
        assertEquals("batch", WritingJobs.jobKind(body))
        assertTrue(body.contains("挂在「第1章.md」上"))
        // strip removes the marker and the padding, so the text ends exactly at 写三章.
        assertTrue(WritingJobs.strip(body).endsWith("写三章"))
        // A marker whose JSON does not parse yields no kind.
        assertNull(WritingJobs.jobKind("<!--melvania-job {broken}-->"))
        val run = WritingJobs.runMarker("x<!--melvania-run {\"state\":\"review\",\"done\":2,\"total\":5,\"actions\":[\"confirm\",\"fly\"]}-->")!!
        // Unknown actions such as fly are dropped, while an unknown state, as below, drops the
        // whole marker.
        assertEquals(listOf("confirm"), run.actions)
        assertEquals(2 to 5, run.done to run.total)
        assertNull(WritingJobs.runMarker("<!--melvania-run {\"state\":\"dancing\"}-->"))
    }

    @Test fun queueHintWaitsThenExplains() {
        val full = SessionSlots(1, listOf(SessionSlot("s1", "desktop_chat", null, null)))
        // Times are in seconds. Under 30 nothing is shown, and at 30 a full slot list explains the
        // wait.
        assertNull(queueHint(29, full))
        assertTrue(queueHint(30, full)!!.startsWith("云端助手名额已满（套餐上限 1 个，正在占用 1 个）"))
        // With limit 2 and one slot taken the list is not full, so the generic queued text shows.
        // With no slots known, 125 s reads as 2 minutes.
        assertTrue(queueHint(45, SessionSlots(2, full.active))!!.startsWith("已排队一会儿"))
        assertTrue(queueHint(125, null)!!.startsWith("已排队 2 分钟"))
    }

    @Test fun sessionSlotsKeepOnlyIdentifiedSessions() {
        val j = JSONObject("""{"active":[{"sessionId":"s1","kind":"mobile_agent","deviceName":null},{"kind":"cloud_writer"}]}""")
        val slots = parseSessionSlots(j)!!
        // The second entry has no sessionId and is dropped.
        assertEquals(listOf("s1"), slots.active.map { it.id })
        assertNull(slots.active[0].deviceName)
        // A missing limit parses as -1, which does not count as full.
        assertEquals(-1, slots.limit)
        assertTrue(!slots.full)
        assertNull(parseSessionSlots(null))
    }

    @Test fun panelPhaseFollowsAnnotationAndTask() {
        assertEquals(JobPhase.QUEUED, WritingDispatch.statusOf(ann("pending", "queued"), null).phase)
        assertEquals("上一次没做成，排队等自动重试", WritingDispatch.statusOf(ann("pending", "queued", "超时"), null).label)
        assertEquals(JobPhase.RUNNING, WritingDispatch.statusOf(ann("processing", "claimed"), null).phase)
        assertEquals(JobPhase.WAITING, WritingDispatch.statusOf(ann("waiting_user", "running"), null).phase)
        // a succeeded task on a still-pending annotation must be sent again, not shown as done
        assertEquals(JobPhase.WAITING, WritingDispatch.statusOf(ann("pending", "succeeded"), null).phase)
        val done = WritingDispatch.statusOf(ann("resolved", "succeeded"), "好了<!--melvania-run {\"state\":\"done\"}-->")
        // The detail is the reply with its run marker stripped, while reply keeps the full text.
        assertEquals(JobPhase.DONE to "好了", done.phase to done.detail)
        assertTrue(done.reply!!.contains("melvania-run"))
        assertEquals("任务已取消", WritingDispatch.statusOf(ann("pending", "cancelled"), null).label)
        assertEquals(JobPhase.FAILED, WritingDispatch.statusOf(ann("rejected", null), null).phase)
    }

    @Test fun endingASessionFreesItsSlotOrKeepsTheList() = runBlocking {
        // Uses the shared stub server directly. It installs StandInKeyStore and resets the server
        // before signing in.
        val server = StubServer.shared
        StandInKeyStore.install()
        server.reset()
        val me = server.auth.addAccount(EMAIL, PASSWORD, "青羽")
        Api.init(ApplicationProvider.getApplicationContext())
        Api.login(EMAIL, PASSWORD)
        server.agent.openSession(me.id, "desktop_chat", "书房电脑")
        val slots = mutableStateOf(parseSessionSlots(Api.agentSessions()))
        val held = slots.value!!.active.single()
        // The one desktop session fills the account's slots.
        assertTrue(slots.value!!.full)
        finishSession(held, slots)
        // finishSession ends the session on the server and removes it from the state.
        assertEquals(0, server.agent.sessionCount(me.id))
        assertEquals(emptyList<SessionSlot>(), slots.value!!.active)
        // ending it again fails on the server: the list stays as it was
        val before = SessionSlots(1, listOf(held))
        slots.value = before
        finishSession(held, slots)
        assertEquals(before, slots.value)
    }
}
