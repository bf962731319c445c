package com.melvania.mobile

// ---- Plan 系统 types ----

/** 五条 plan 路径。 */
internal enum class PlanMode(val label: String) {
    /**
     * Declaration order fixes each ordinal and the order of entries, so reordering changes both.
     */
    SYNOPSIS("基于简介"),
    BLUEPRINT("蓝图规划"),
    STEPS("九步规划"),
    BACKFILL("存量书接入"),
    BATCH("按批连写"),
}
