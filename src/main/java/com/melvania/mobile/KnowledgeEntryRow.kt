/*
 * Wraps a knowledge-entry JSON object, copying its fields at construction with defaults for absent
 * keys.
 */
package com.melvania.mobile

import org.json.JSONObject

class KnowledgeEntryRow(val json: JSONObject) {
    val id: String = json.optString("id")
    val title: String = json.optString("title", "未命名")
    val category: String = json.optString("category", "method")
    /**
     * Falls back to 0 when the key is missing or not numeric.
     */
    val contentBytes = json.optInt("contentBytes", 0)
    val sourceKind: String = json.optString("sourceKind", "manual")
    val snippet: String = json.optString("snippet", "")
}
