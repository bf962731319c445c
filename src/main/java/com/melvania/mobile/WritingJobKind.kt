/*
 * Lists the kinds of writing job, and gives each constant a fixed Chinese display label through
 * the constructor.
 */
package com.melvania.mobile

/** 写作任务类型及其显示名称。 */
enum class WritingJobKind(val label: String) {
    /**
     * Declaration order sets each constant's ordinal and its place in entries, so inserting or
     * reordering constants changes anything derived from those.
     */
    SETTLE("章节结算"),
    SETTLE_REVIEW("确认章节结算"),
    REFERENCE_SHELF("参考书架"),
    SYNC_MANAGEMENT("目录与托管"),
    BOOK_RESOURCES("作品资料"),
    BLUEPRINT_WORKBENCH("蓝图规划"),
    STRUCTURE_STUDY("结构与情绪研究"),
    PERSONA_STUDY("角色研究"),
    STYLE_STUDY("文风蒸馏"),
    PREFERENCE_STUDY("提炼写作偏好"),
    HOOK_PLAN_CHECK("检查开写计划"),
    HOOK_PLAN_GENERATE("生成开写计划"),
    HOOK_PLAN_REVIEW("确认开写计划"),
    RADAR("选题雷达"),
    SHORT_RADAR("短篇选题雷达"),
    CHAPTER_WORKBENCH("逐章写作"),
    CHAPTER_ACTION("逐章写作助手"),
    REBUILD_WORKBENCH("导入重建"),
    REBUILD_ANALYSIS("分析重建章节"),
    IDEATE("本章场景规划"),
    SEGMENT_PLAN("分段规划"),
    PLAN_STEP("九步规划"),
    ANCHOR("锚点卡"),
    GROWTH("成长阶梯"),
    ONECLICK("一键成书"),
    BATCH("按批连写"),
    BACKFILL("存量书接入"),
    SHORT("短篇创作"),
    /**
     * A label is plain text, and the enum enforces no format on it; this one mixes Latin letters
     * and a space.
     */
    AI_AUDIT("AI 味检测"),
    BOOK_COVER("制作书籍封面"),
}
