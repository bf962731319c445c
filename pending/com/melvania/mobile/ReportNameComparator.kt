package com.melvania.mobile

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

// Orders reports by their "name" field, descending.
class ReportNameComparator<T> : Comparator<JSONObject> {
    /**
     * Swapped arguments give descending order; missing names read as empty, sorting last.
     */
    override fun compare(s: JSONObject, t: JSONObject): Int = compareValues<String?>(t.optString("name"), s.optString("name"))
}
