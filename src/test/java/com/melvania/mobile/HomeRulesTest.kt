package com.melvania.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class HomeRulesTest : AppTest() {
    @Test fun mostSevereAnnouncementComesFirst() {
        server.home.addAnnouncement("小更新", "界面微调")
        server.home.addAnnouncement("紧急通知", "请尽快升级", "critical")
        login()
        waitForText("请尽快升级")
        compose.onNodeWithText("我知道了").performClick()
        waitForText("界面微调")
    }
}
