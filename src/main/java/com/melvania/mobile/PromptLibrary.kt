package com.melvania.mobile

/**
 * 提示词库：版本号 + 占位键列表（每个占位键带分组、说明与版本变体）。
 */
data class PromptLibrary(val version: String, val units: List<PromptUnit>) {
    /** 按 group 分组；组与组内顺序沿用 units 原顺序。 */
    val groups: List<Pair<String, List<PromptUnit>>>
        get() = units.groupBy { it.group }.map { (g, us) -> g to us }
}
