/*
 * Sorts JSON chapter objects ascending by their integer "chapter" field.
 */
package com.melvania.mobile

import org.json.JSONObject
import java.util.Comparator

class ChapterOrderComparator : Comparator<JSONObject> {
    /**
     * optInt yields 0 for a missing or non-numeric field, so such objects sort first.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optInt("chapter"), b.optInt("chapter"))
}
