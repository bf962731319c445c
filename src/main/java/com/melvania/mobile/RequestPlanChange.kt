package com.melvania.mobile

import org.json.JSONObject

/**
 * Applies [action] to the workspace's plan: rewinds [currentPlan] to the chosen step, or creates
 * the plan for [wsId] again on restart. Skip is not expected here.
 */
internal suspend fun requestPlanChange(
    action: PlanConfirmation,
    currentPlan: PlanView,
    wsId: String,
): JSONObject = when (action) {
    is PlanConfirmation.Rewind -> Api.rewindNovelPlan(currentPlan.id, action.step.index)
    // Restart ignores currentPlan and creates a plan from wsId alone.
    PlanConfirmation.Restart -> Api.createNovelPlan(wsId, true)
    // Skip throws IllegalStateException, so callers must handle it before calling.
    PlanConfirmation.Skip -> error("unexpected skip")
}
