package com.melvania.mobile

/** 一个占位键：一个逻辑槽位，挂若干版本变体，按 group 分组。 */
data class PromptUnit(
    val key: String,
    val title: String,
    val group: String,
    val note: String,
    val selectable: Boolean,
    val variants: List<PromptVariant>,
)
