/*
 * Wraps a knowledge-base JSON object, reading its fields at construction with defaults for missing
 * keys.
 */
package com.melvania.mobile

import org.json.JSONObject

class KnowledgeBaseRow(val json: JSONObject) {
    val id: String = json.optString("id")
    val kind: String = json.optString("kind", "reference")
    val name: String = json.optString("name", "")
    val entryCount = json.optInt("entryCount", 0)
    val isOwn = json.optBoolean("isOwn", false)
    /**
     * Any kind other than official or canon, including the reference default, gets the reference
     * label.
     */
    val kindLabel: String get() = when (kind) {
        "official" -> "官方库"
        "canon" -> "设定集"
        else -> "参考库"
    }
}
