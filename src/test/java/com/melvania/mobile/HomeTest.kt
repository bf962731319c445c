package com.melvania.mobile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class HomeTest : AppTest() {
    @Test fun unseenAnnouncementShowsOnceAndNotAgain() {
        server.home.addAnnouncement("停机维护", "今晚 23:00 停机半小时", "warning")
        login()
        waitForText("今晚 23:00")
        compose.onNodeWithText("我知道了").performClick()
        compose.waitUntilDoesNotExist(hasText("今晚 23:00", substring = true))
        server.home.addAnnouncement("新版本", "2.0 已发布")
        restart()
        waitForText("2.0 已发布")
        assertEquals(0, compose.onAllNodesWithText("今晚 23:00", substring = true).fetchSemanticsNodes().size)
    }
}
