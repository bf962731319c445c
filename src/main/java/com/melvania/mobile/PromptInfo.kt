package com.melvania.mobile

/**
 * 改写用的提示词。
 */
data class PromptInfo(
    val id: String,
    val code: String,        // 短码
    val name: String,        // 招名
    val desc: String,        // 一句说明
    val content: String,     // 提示词全文
    val isBuiltin: Boolean,
)
