package com.melvania.mobile

/** Counts of one OCR-to-reference import; message sums them up for the user. */
internal data class OcrImportResult(val created: Int, val updated: Int, val parts: Int, val unrecorded: Int) {
    val message: String get() = "已加入 $parts 段（新增 $created，更新 $updated）" +
        if (unrecorded > 0) "，$unrecorded 份文本未记录使用" else ""
}
