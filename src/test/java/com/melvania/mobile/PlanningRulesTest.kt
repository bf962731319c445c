/*
 * Unit-tests the planning helpers on plain JSON and Markdown input under Robolectric, with no UI:
 * parsing a plan view, naming a step's result file, summarising a growth ladder, and reading the
 * preset library with its fallback defaults.
 */
package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanningRulesTest {
    @Test fun planViewKeepsStepObjectsAndTheProductsOfKnownSteps() {
        val plan = parsePlanView(JSONObject("""{"id":"p","step":1,"steps":[
            {"key":"positioning","title":"定位","completed":true},5,{"key":"idea","index":1,"title":"核心创意","current":true}],
            "products":{"positioning":"都市","stray":"x","opening":"开篇"}}"""))
        // The bare number 5 is skipped, so only the two step objects remain, with indices 0 and 1.
        assertEquals(listOf(0, 1), plan.steps.map { it.index })
        assertEquals("idea", plan.current?.key)
        // Only products of known step keys are kept: "stray" is dropped, and "opening" goes to
        // plan.opening rather than products.
        assertEquals(mapOf("positioning" to "都市"), plan.products)
        assertEquals("开篇", plan.opening)
        // total follows the steps given here (2), and falls back to 9 when the steps are absent.
        assertEquals(2, plan.total)
        assertFalse(plan.supportsReviewFlags)
        val bare = parsePlanView(JSONObject("""{"id":"q","reviewSteps":[]}"""))
        assertEquals(9, bare.total)
        // Review flags are supported only when a reviewSteps key is present, even when it is
        // empty.
        assertTrue(bare.supportsReviewFlags)
    }

    @Test fun aStepsResultFileIsNumberedFromOne() {
        // Index 2 gives 第3步, because file numbering starts at one.
        assertEquals("立项规划/第3步-世界观.md", planResultPath(PlanStep("world", 2, "世界观", true, false)))
    }

    @Test fun growthSummaryListsLaddersAndStagesOrNothing() {
        val ladder = """
            ## 力量体系：灵纹
            - P1 · 凡胎
            - P2 · 开纹
            ## 阶段总表
            - P1 · 第3-12章 · 入门 · 对手：巡夜人
        """.trimIndent()
        // Chapter numbers are padded to three digits, so 3-12 becomes 003-012, and the stage
        // fields are joined with spaces and ｜.
        assertEquals("力量·灵纹：P1 凡胎 → P2 开纹\n阶段总表：\n- P1 第003-012章 入门｜对手 巡夜人", planningGrowthSummary(ladder))
        // Text with neither a ladder heading nor a stage table gives null.
        assertNull(planningGrowthSummary("## 随笔\n- 一些想法"))
    }

    @Test fun presetLibraryNeedsAGenreAndUnlistedGenresFallBackToTheBuiltIns() {
        // A library with no genres at all is rejected as null.
        assertNull(parsePlanPresetLib(JSONObject().put("payload", JSONObject().put("genres", JSONArray()))))
        val lib = parsePlanPresetLib(JSONObject("""{"payload":{"genres":[{"name":"玄幻","defaultPreset":"classic"},{"name":" "}],
            "presets":[{"id":"classic","title":"经典升级流"},{"id":"","title":"无名"}]}}"""))!!
        assertEquals("server", lib.version)
        // The blank-named genre and the preset with an empty id are both dropped; version is
        // "server" when none is given.
        assertEquals(listOf("classic"), lib.presets.map { it.id })
        assertEquals("classic", defaultPresetForRemote("玄幻", lib))
        // A genre the library doesn't list, or a null library, falls back to a built-in preset.
        assertEquals("mystery", defaultPresetForRemote("悬疑", lib))
        assertEquals("urban", defaultPresetForRemote("都市言情", null))
    }
}
