/*
 * Two checks of Home's rules: announcements are shown most severe first through the UI, and
 * homeScreenLoad's annotation paging is called directly with plain state holders.
 */
package com.melvania.mobile

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeRulesTest : AppTest() {
    @Test fun mostSevereAnnouncementComesFirst() {
        server.home.addAnnouncement("小更新", "界面微调")
        // The critical one is added last yet shows first; dismissing it brings up the other.
        server.home.addAnnouncement("紧急通知", "请尽快升级", "critical")
        login()
        waitForText("请尽快升级")
        compose.onNodeWithText("我知道了").performClick()
        waitForText("界面微调")
    }

    @Test fun annotationPagingStopsAtOnePageOrAtWhatWasLoaded() {
        login()
        waitForText("青羽")
        seedAnnotations(40)
        val anns = mutableStateOf<List<AnnotationInfo>>(emptyList())
        val cursor = mutableStateOf<String?>(null)
        val hasMore = mutableStateOf(false)
        val total = mutableIntStateOf(0)
        // Runs homeScreenLoad on IO and blocks until it returns; only anns, cursor, hasMore and
        // total are read afterwards.
        fun load(keepLoaded: Boolean) = runBlocking(Dispatchers.IO) {
            homeScreenLoad(1, keepLoaded, mutableStateOf("青羽"), mutableStateOf(emptyList()), mutableStateOf<JSONObject?>(null),
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), anns, mutableStateOf(""),
                cursor, hasMore, total)
        }
        load(keepLoaded = false)
        assertEquals(30, anns.value.size)
        assertTrue(hasMore.value && cursor.value != null)
        // With 31 items in hand, one of them unknown to the server, the reload fetches past one
        // page, here all 40, and the local-only entry is gone.
        anns.value = anns.value + anns.value.first().copy(id = "one-more")
        load(keepLoaded = true)
        assertEquals(40, anns.value.size)
        assertFalse(hasMore.value)
        assertNull(cursor.value)
        assertEquals(40, total.intValue)
    }
}
