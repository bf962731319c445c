/*
 * Robolectric unit tests of the writing rules, fed with hand-built JSONObjects and checked only
 * through the values the functions return. The rules covered are which spaces go on the shelf,
 * what counts as a short story, how the target chapter count is parsed, how profile writes are
 * stamped and built, and how the prompt library and its chosen variants are read and written. No
 * UI and no server are involved.
 */
package com.melvania.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WritingRulesTest {
    /**
     * The name equals the id, so mapping the shelf back to "id" shows exactly which spaces were
     * kept and in what order.
     */
    private fun ws(id: String) = JSONObject().put("id", id).put("name", id)
    /**
     * A null argument leaves the key out entirely, which differs from the explicit JSONObject.NULL
     * given to "b" below.
     */
    private fun profile(isBook: Boolean?, short: String? = null) = JSONObject().apply {
        if (isBook != null) put("isBook", isBook)
        if (short != null) put("settings", JSONObject().put("short", short))
    }

    @Test fun shelfShowsBooksOnlyOnceOneExistsAndNeverShorts() {
        val spaces = listOf(ws("a"), ws("b"), ws("c"))
        // The JSON text is stored as settings.short; only space "c" carries it, so "c" is the one
        // left off the shelf.
        val shortMeta = JSONObject().put("platform", "tomato-short").toString()
        // No book yet: every space but the short story.
        assertEquals(listOf("a", "b"), writingShelf(spaces, mapOf("c" to profile(null, shortMeta))).map { it.optString("id") })
        // One book: only books; a profile with isBook null is not one.
        val withBook = mapOf("a" to profile(true), "b" to JSONObject().put("isBook", JSONObject.NULL), "c" to null)
        // "a" is a book, "b" has isBook set to JSON null and "c" has no profile at all, so only
        // "a" may stay.
        assertEquals(listOf("a"), writingShelf(spaces, withBook).map { it.optString("id") })
        // A blank or broken settings.short is not a short story.
        assertFalse(isShortProfile(profile(true, "  ")))
        assertFalse(isShortProfile(profile(true, "{oops")))
        assertTrue(isShortProfile(profile(false, shortMeta)))
    }

    @Test fun targetChaptersAreDigitsClampedTo9999() {
        // Empty input, non-digit text and a minus sign give 0, and so does a number past the Int
        // range, while 12000 is clamped down to 9999 and surrounding spaces are trimmed.
        assertEquals(0, parseTargetChapters(""))
        assertEquals(0, parseTargetChapters("三百"))
        assertEquals(0, parseTargetChapters("-5"))
        assertEquals(120, parseTargetChapters(" 120 "))
        assertEquals(9999, parseTargetChapters("12000"))
        assertEquals(0, parseTargetChapters("99999999999"))
    }

    @Test fun profileWritesAreStampedAfterTheBaseVersion() {
        // With no base profile the given time is used as it is; with a base stamped 5000 and a
        // clock reading 1000 the stamp becomes 5001, one past the base.
        assertEquals(1000L, Api.profileWriteTime(null, 1000L))
        assertEquals(5001L, Api.profileWriteTime(JSONObject().put("updatedAt", 5000L), 1000L))
        // The expected body holds genre and updatedAt only: title is absent, and a targetChapters
        // of 0 leaves that field out rather than writing 0 over the stored 300.
        val body = Api.bookProfileBody(JSONObject().put("title", "旧").put("genre", "玄幻").put("targetChapters", 300),
            null, "", 7L, genre = "悬疑", targetChapters = 0)
        assertFalse(body.has("title"))
        assertEquals("悬疑", body.getString("genre"))
        assertFalse(body.has("targetChapters"))
        assertEquals(7L, body.getLong("updatedAt"))
    }

    @Test fun promptLibraryKeepsOnlyWholeUnitsAndVariants() {
        // The library has a blank version, a unit with an empty group and one blank-bodied
        // variant, a unit with an empty key, and a unit marked not selectable.
        val root = JSONObject("""{"version":" ","payload":{"units":[
            {"key":"a","title":"甲","group":"","variants":[{"id":"v1","title":"一","body":"正文"},{"id":"v2","title":"二","body":" "}]},
            {"key":"","title":"无键"},
            {"key":"b","title":"乙","selectable":false}]}}""")
        val lib = parsePromptLibrary(root)!!
        // A blank version reads as "server", the unit without a key is dropped, an empty group
        // becomes "其他", and the blank-bodied variant v2 is dropped.
        assertEquals("server", lib.version)
        assertEquals(listOf("a", "b"), lib.units.map { it.key })
        assertEquals("其他", lib.units[0].group)
        assertEquals(listOf("v1"), lib.units[0].variants.map { it.id })
        assertFalse(lib.units[1].selectable)
        // When no unit survives, the parser returns null rather than an empty library.
        assertNull(parsePromptLibrary(JSONObject("""{"payload":{"units":[{"key":"","title":""}]}}""")))
        // Keys and values are trimmed and an entry with a blank value is dropped; broken JSON
        // gives an empty map rather than throwing.
        assertEquals(mapOf("a" to "v1"), parsePromptVariants("""{" a ":" v1 ","b":" "}"""))
        assertEquals(emptyMap<String, String>(), parsePromptVariants("{broken"))
        // An empty map is written as the empty string, and a blank key is lost on the round trip.
        assertEquals("", promptVariantsJson(emptyMap()))
        assertEquals(mapOf("a" to "v1"), parsePromptVariants(promptVariantsJson(mapOf("a" to "v1", " " to "x"))))
    }
}
