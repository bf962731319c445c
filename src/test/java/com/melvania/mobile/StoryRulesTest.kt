package com.melvania.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoryRulesTest {
    @Test fun thrillPlanLinesParseWithDefaultsAndUnknownChapters() {
        assertEquals(PlannedThrill(12, "打脸", "大", "反击"), parseThrillPlanLine("- 第12章｜打脸·大｜反击\r"))
        assertEquals(PlannedThrill(null, "爽点", "中", "伏兵"), parseThrillPlanLine("* 第?章附近 | | 伏兵"))
        assertNull(parseThrillPlanLine("第12章｜打脸｜没有列表符"))
        // Blank notes are skipped, notes are cut to 120 characters.
        val plan = parseThrillPlan("# 爽点计划\n- 第1章｜升级｜ \n- 第2章｜升级·小｜" + "长".repeat(130))
        assertEquals(1, plan.size)
        assertEquals(120, plan[0].note.length)
    }

    @Test fun thrillsAreReadFromTheirSectionOnly() {
        val md = "## 正文\n- 【打脸·大】不算\n## 爽点\n- 【打脸·大】当众翻盘\n- 【升级】突破\n无标记行\n### 下一节\n- 【收获·中】不算"
        assertEquals(listOf(ThrillBeat("打脸", 3, "当众翻盘"), ThrillBeat("升级", 1, "突破")), Thrills.parse(md))
        assertTrue(Thrills.parse("- 【打脸】没有段落").isEmpty())
    }

    @Test fun hookStalenessCountsFromTheLastAdvance() {
        fun hook(planted: Int?, advanced: Int?, due: Int? = null, status: String = "planted") =
            StoryHookInfo("h", "w", "t", "", status, null, planted, due, null, null, null, "", "", lastAdvancedChapter = advanced)
        assertEquals(StaleLevel.WARN, hook(3, 10).staleLevel(25))
        assertEquals(StaleLevel.DANGER, hook(3, null).staleLevel(23))
        assertEquals(StaleLevel.OK, hook(3, 10).staleLevel(17))
        assertEquals(0, hook(null, null).pendingChapters(50))
        assertEquals(0, hook(30, null).pendingChapters(10))
        assertTrue(hook(1, null, due = 9).isOverdue(10))
        assertFalse(hook(1, null, due = 10).isOverdue(10))
        assertFalse(hook(1, null, due = 9, status = "resolved").isOverdue(10))
    }
}
