package com.melvania.mobile

// ---- OCR 文本库 ----

data class OcrEditDraft(val id: String, var textContent: String, var sourceName: String, var category: String)
