/*
 * Unit-tests the short-story helpers under Robolectric with plain input: the section counts for
 * each word target, reading a short's meta out of a book profile, folder names and job keys,
 * taxonomy parsing, and stripping a section's code fence and heading.
 */
package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortRulesTest {
    @Test fun wordTiersGiveSectionsAndOffListWordsFallBack() {
        assertEquals(listOf(6, 8, 10, 12), SHORT_WORDS.map(::shortSections))
        // 7000 is not a tier, and it gets the section count of the 8000 tier, matching how the
        // meta below reads 7000.
        assertEquals(8, shortSections(7000))
        fun profile(words: Int, removed: Boolean = false) = JSONObject().put("settings", JSONObject()
            .put("short", JSONObject().put("targetWords", words).put("removed", removed).put("tagIds", JSONArray(listOf("a", "", "b", "c", "d"))).toString()))
        assertEquals(12000, shortMetaOfProfile(profile(12000))!!.targetWords)
        assertEquals(8000, shortMetaOfProfile(profile(7000))!!.targetWords)
        // Blank tag ids are dropped and only the first two are kept, so a, "", b, c, d becomes a,
        // b.
        assertEquals(listOf("a", "b"), shortMetaOfProfile(profile(6000))!!.tagIds)
        // A short marked removed gives no meta.
        assertNull(shortMetaOfProfile(profile(6000, removed = true)))
    }

    @Test fun folderNamesAndJobKeys() {
        // ':', '/' and the newline and tab become '_', while plain spaces stay, so "c \n\t d"
        // becomes "c __ d".
        assertEquals("a_b_c __ d", shortFolderName("a:b/c \n\t d"))
        assertEquals("未命名短篇", shortFolderName("  "))
        // Long names are cut to 40 characters.
        assertEquals(40, shortFolderName("长".repeat(50)).length)
        assertEquals("ws-1:SHORT", shortJobKey("ws-1"))
    }

    @Test fun taxonomyParsing() {
        fun item(id: String, name: String) = JSONObject().put("id", id).put("name", name)
        val payload = JSONObject()
            .put("channels", JSONArray().put(item("m", "男频")).put(item("", "空")))
            .put("genres", JSONArray().put(item("g1", "悬疑").put("channels", JSONArray(listOf("x")))).put(item("g2", "")))
            .put("tags", JSONArray().put(item("t", "反转")))
        val tax = parseShortTaxonomy(JSONObject().put("version", "v3").put("payload", payload))!!
        // The channel with an empty id is dropped.
        assertEquals(listOf("m"), tax.channels.map { it.id })
        // A genre whose channels match none falls back to every channel; a nameless genre is dropped.
        assertEquals(listOf(ShortGenre("g1", "悬疑", listOf("m"), null)), tax.genres)
        assertEquals("v3", tax.version)
        // The taxonomy is null when there are no genres or no payload.
        assertNull(parseShortTaxonomy(JSONObject().put("payload", JSONObject(payload.toString()).put("genres", JSONArray()))))
        assertNull(parseShortTaxonomy(JSONObject()))
    }

    @Test fun sectionFencesAndHeadingsAreStripped() {
        // The fence and the section heading are removed, along with the blank line after them.
        assertEquals("正文", stripShortSectionHeading("```markdown\n## 第 2 节 夜\n\n正文\n```"))
        // A heading with no body after it is returned unchanged.
        assertEquals("# 第 1 节", stripShortSectionHeading("# 第 1 节"))
    }
}
