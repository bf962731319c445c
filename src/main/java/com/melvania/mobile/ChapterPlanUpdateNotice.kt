/*
 * Returns the same fixed re-planning notice text as chapterPlanRewriteNotice.
 */
package com.melvania.mobile

fun chapterPlanUpdateNotice(): String = "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新规划。"
