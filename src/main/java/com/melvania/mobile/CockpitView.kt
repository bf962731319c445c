package com.melvania.mobile

/** 驾驶舱要展示的要点 */
data class CockpitView(
    val generatedAt: String,
    val next: String,                 // 下一步（一句话）
    val alerts: List<String>,         // 告警
    val growth: List<String>,         // 成长建议
    val anchor: String?,              // 今日心锚
    val oneClick: String?,            // 一键带入 AI 的委托句
    val todos: List<CockpitTodo> = emptyList(),   // 写作待办
    val growthActions: List<String> = emptyList() // 成长阶梯动作
)
