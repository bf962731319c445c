package com.melvania.mobile

/**
 * Loads the first novel plan of the workspace. When there is none, a plan is created if
 * [allowStart] is set; otherwise null is returned.
 */
suspend fun loadNovelPlanView(wsId: String, allowStart: Boolean): PlanView? {
    // An empty list or a missing id yields an empty string, which counts as no plan.
    val existingId = Api.novelPlans(wsId).optJSONObject(0)?.optString("id").orEmpty()
    if (existingId.isNotEmpty()) return parsePlanView(Api.novelPlan(existingId))
    if (!allowStart) return null
    return parsePlanView(Api.createNovelPlan(wsId).optString("id").let { Api.novelPlan(it) })
}
