package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Adopt the current step's product (or skip the step). For the opening step the
 *  adopted text is then landed and the result shown as the landing message. */
private fun nineStepPanelAdopt(
    p: PlanView?,
    cur: PlanStep?,
    scope: CoroutineScope,
    productDelegate: MutableState<String>,
    adoptingDelegate: MutableState<Boolean>,
    wsId: String,
    titleDelegate: MutableState<String>,
    planDelegate: MutableState<PlanView?>,
    productErrorDelegate: MutableState<String>,
    editingProductDelegate: MutableState<Boolean>,
    landingMessageDelegate: MutableState<String>,
    skip: Boolean,
) {
    if (p == null || cur == null) return
    // Skipping adopts an empty product; without a product text (null) nothing happens.
    val text = if (skip) "" else (nineStepPanelLambda25(productDelegate) ?: return)
    // A run already in progress makes this a no-op, so repeated taps do not start a second adopt.
    if (nineStepPanelLambda34(adoptingDelegate)) return
    scope.launch {
        nineStepPanelLambda35(adoptingDelegate, true)
        try {
            // The plan update runs on the IO dispatcher; the state writes that follow run back on
            // the scope's dispatcher.
            val updated = withContext(Dispatchers.IO) {
                nineStepPanelAdoptUpdated(p, cur, text, titleDelegate)
            }
            nineStepPanelShowPlan(planDelegate, productDelegate, productErrorDelegate, editingProductDelegate, parsePlanView(updated))
            // Only a non-skipped opening step lands text; every other case just reports with a
            // snack.
            if (skip || cur.key != "opening") {
                Snack.show(
                    if (skip) "已跳过「${cur.title}」" else "「${cur.title}」已保存到设定集，进入下一步",
                )
            } else {
                // Landing failure is caught here rather than by the outer catch, so the updated
                // plan stays shown and the error becomes the landing message.
                landingMessageDelegate.value = try {
                    landMobileOpening(wsId, p.baseId, text)
                } catch (e: Exception) {
                    "未能写入正文：${friendlyError(e)}。产物仍保留在规划中，可重试。"
                }
            }
        } catch (e: Exception) {
            Snack.show("采纳失败：${friendlyError(e)}", true)
        }
        // Reached after success or failure alike, because both paths catch Exception, so the busy
        // flag is always cleared.
        nineStepPanelLambda35(adoptingDelegate, false)
    }
}

/** Apply a plan confirmation: skip reuses [nineStepPanelAdopt]'s skip path; any
 *  other action changes the plan off the main thread and shows the new plan. */
private fun nineStepPanelChangePlan(
    p: PlanView?,
    scope: CoroutineScope,
    adoptingDelegate: MutableState<Boolean>,
    cur: PlanStep?,
    productDelegate: MutableState<String>,
    wsId: String,
    titleDelegate: MutableState<String>,
    planDelegate: MutableState<PlanView?>,
    productErrorDelegate: MutableState<String>,
    editingProductDelegate: MutableState<Boolean>,
    landingMessageDelegate: MutableState<String>,
    hintDelegate: MutableState<String>,
    wsName: String,
    action: PlanConfirmation,
) {
    // Without a plan, or while another operation is running, confirmations are ignored.
    if (p == null || nineStepPanelLambda34(adoptingDelegate)) return
    // Skip goes through adopt's skip path, which returns silently without a current step.
    if (action == PlanConfirmation.Skip) {
        nineStepPanelAdopt(
            p, cur, scope, productDelegate, adoptingDelegate, wsId,
            titleDelegate, planDelegate, productErrorDelegate, editingProductDelegate,
            landingMessageDelegate, skip = true,
        )
        return
    }
    scope.launch {
        nineStepPanelLambda35(adoptingDelegate, true)
        try {
            val data = withContext(Dispatchers.IO) {
                nineStepPanelChangeData(action, p, wsId)
            }
            nineStepPanelShowPlan(planDelegate, productDelegate, productErrorDelegate, editingProductDelegate, parsePlanView(data))
            // Clear the hint and the landing message for the new plan.
            nineStepPanelLambda43(hintDelegate, "")
            nineStepPanelLambda53(landingMessageDelegate, null)
            if (action == PlanConfirmation.Restart) {
                // Take the new plan's title, falling back to the workspace name.
                val fresh = data.optString("title").ifBlank { wsName }
                nineStepPanelLambda39(titleDelegate, fresh)
            }
            // Skip returned earlier, so the else branch covers the remaining non-rewind actions
            // such as Restart.
            Snack.show(
                when (action) {
                    is PlanConfirmation.Rewind -> "已回退到「${action.step.title}」"
                    else -> "已另起一份规划"
                },
            )
        } catch (e: Exception) {
            Snack.show("操作失败：${friendlyError(e)}", true)
        }
        nineStepPanelLambda35(adoptingDelegate, false)
    }
}

private fun nineStepPanelLambda106Lambda105Lambda86Lambda85(
    scope: CoroutineScope,
    adoptingDelegate: MutableState<Boolean>,
    wsId: String,
    p: PlanView,
    landingMessageDelegate: MutableState<String>,
) {
    // The flag is raised before launching, so it is already set while the coroutine is still
    // waiting to start.
    nineStepPanelLambda35(adoptingDelegate, true)
    scope.launch { nineStepPanelAdoptBlock(wsId, p, landingMessageDelegate, adoptingDelegate) }
}

private fun nineStepPanelLambda106Lambda105Lambda95Lambda94(
    scope: CoroutineScope,
    productErrorDelegate: MutableState<String>,
    cur: PlanStep,
    p: PlanView,
    wsId: String,
    readingDelegate: MutableState<Boolean>,
    planDelegate: MutableState<PlanView?>,
    productDelegate: MutableState<String>,
    editingProductDelegate: MutableState<Boolean>,
    id: String,
) {
    scope.launch {
        nineStepPanelSelectBlock(
            id, productErrorDelegate, cur, p, scope, wsId,
            readingDelegate, planDelegate, productDelegate, editingProductDelegate,
        )
    }
}
