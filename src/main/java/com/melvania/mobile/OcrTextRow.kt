/*
 * Wraps one OCR text JSON object and copies its fields into properties once, at construction, so
 * absent strings read as empty and absent numbers as zero.
 */
package com.melvania.mobile

import org.json.JSONObject

class OcrTextRow(val json: JSONObject) {
    val id: String = json.optString("id")
    val sourceName: String = json.optString("sourceName")
    val textContent: String = json.optString("textContent")
    val engine: String = json.optString("engine")
    /**
     * A missing pageCount defaults to 1, not 0, unlike the other counts.
     */
    val pageCount: Int = json.optInt("pageCount", 1)
    val charCount: Int = json.optInt("charCount")
    val usageCount: Int = json.optInt("usageCount")
    val category: String = json.optString("category")
    val createdAt: String = json.optString("createdAt")
    // 已存入的知识库名；未存入为 null。
    val consumedByName: String? = json.optNullableString("consumedByName")
}
