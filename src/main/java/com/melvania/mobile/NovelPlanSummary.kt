/*
 * Builds a one-line progress summary of a workspace's novel plan, or null when the fetch fails or
 * wsId is null.
 */
package com.melvania.mobile

private suspend fun novelPlanSummary(wsId: String?): String? =
    runCatching {
        val arr = Api.novelPlans(wsId!!)
        val jobs = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Prefers the first plan with progress, else the first entry.
        val job = jobs.firstOrNull { it.optInt("step") > 0 } ?: arr.optJSONObject(0)
        if (job == null) {
            "还没开始：定位 → 核心创意 → 世界观 → … → 开篇"
        } else if (job.optBoolean("done")) {
            "${job.optInt("total", 9)} 步已走完，设定已进设定集"
        } else {
            "已完成 ${job.optInt("step")} / ${job.optInt("total", 9)} 步 · 每一步由电脑端助手生成"
        }
    }.getOrNull()
