package com.melvania.mobile

/** 一次工具调用事件：工具名、参数与结果。 */
data class StepEvent(
    val tool: String,
    val args: String,
    val result: String,
)
