package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors of the nine-step panel and the coroutines that load the plan and read the
// product result.
private fun MutableState<PlanView?>.plan() = value
private fun MutableState<PlanView?>.planState(value: PlanView?) { this.value = value }
private fun MutableState<Boolean>.loading() = value
private fun MutableState<Boolean>.loading(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.starting() = value
private fun MutableState<Boolean>.starting(value: Boolean) { this.value = value }
private fun MutableState<String?>.loadError() = value
private fun MutableState<String?>.loadError(value: String?) { this.value = value }
private fun MutableState<String?>.product() = value
internal fun MutableState<String?>.product(value: String?) { this.value = value }
private fun MutableState<String?>.productError() = value
internal fun MutableState<String?>.productError(value: String?) { this.value = value }
internal fun MutableState<Boolean>.reading() = value
private fun MutableState<Boolean>.reading(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.adopting() = value
internal fun MutableState<Boolean>.adopting(value: Boolean) { this.value = value }
internal fun MutableState<String>.title() = value
private fun MutableState<String>.title(value: String) { this.value = value }
private fun MutableState<String>.hint() = value
private fun MutableState<String>.hint(value: String) { this.value = value }
private fun MutableState<String>.hintStep() = value
private fun MutableState<String>.hintStep(value: String) { this.value = value }
internal fun MutableState<Boolean>.editingProduct() = value
internal fun MutableState<Boolean>.editingProduct(value: Boolean) { this.value = value }
private fun MutableState<String>.landingMessage() = value
internal fun MutableState<String>.landingMessage(value: String) { this.value = value }
private fun MutableState<Boolean>.anchorSheet() = value
private fun MutableState<Boolean>.anchorSheet(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.showContext() = value
private fun MutableState<Boolean>.showContext(value: Boolean) { this.value = value }
private fun MutableState<String>.reviewStep() = value
private fun MutableState<String>.reviewStep(value: String) { this.value = value }
private fun MutableState<Boolean>.reviewAssist() = value
private fun MutableState<Boolean>.reviewAssist(value: Boolean) { this.value = value }
private fun MutableState<PlanConfirmation?>.confirm() = value
private fun MutableState<PlanConfirmation?>.confirm(value: PlanConfirmation?) { this.value = value }

private fun showPlan(
    plan: MutableState<PlanView?>,
    product: MutableState<String?>,
    productError: MutableState<String?>,
    editingProduct: MutableState<Boolean>,
    nextPlan: PlanView?,
) {
    plan.planState(nextPlan)
    val stepKey = nextPlan?.current?.key
    // The shown product comes from the plan's saved products for the current step. A missing
    // current step, a missing entry or a blank entry all become null, so blank text counts as no
    // product.
    product.product(stepKey?.let { nextPlan?.products?.get(it) }?.takeIf { it.isNotBlank() })
    // Every newly shown plan clears the old error and leaves edit mode, so neither carries over
    // from an earlier step.
    productError.productError(null)
    editingProduct.editingProduct(false)
}

private fun load(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    wsId: String,
    plan: MutableState<PlanView?>,
    product: MutableState<String?>,
    productError: MutableState<String?>,
    editingProduct: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    allowStart: Boolean,
) {
    scope.launch {
        loading.loading(true); loadError.loadError(null)
        try {
            val next = withContext(Dispatchers.IO) {
                loadPlanView(wsId, allowStart)
            }
            // The plan is applied back on the scope's dispatcher after the IO load returns.
            showPlan(plan, product, productError, editingProduct, next)
        } catch (e: Exception) {
            loadError.loadError(friendlyError(e))
        }
        // Both flags are cleared after success and after failure, so the start flag only covers a
        // single load attempt.
        loading.loading(false); starting.starting(false)
    }
}

internal fun readProduct(
    cur: PlanStep?,
    p: PlanView?,
    scope: kotlinx.coroutines.CoroutineScope,
    wsId: String,
    reading: MutableState<Boolean>,
    productError: MutableState<String?>,
    plan: MutableState<PlanView?>,
    product: MutableState<String?>,
    editingProduct: MutableState<Boolean>,
    automatic: Boolean = false,
) {
    val step = cur ?: return
    // The plan id is captured before launching, so the check below compares against the plan shown
    // when the read was requested. With no step or plan id, nothing is launched and the reading
    // flag stays unchanged.
    val planId = p?.id ?: return
    scope.launch {
        reading.reading(true); productError.productError(null)
        try {
            val text = readWorkspaceText(wsId, planResultPath(step))
            val activePlan = plan.plan()
            // Only apply the result if the same plan and step are still shown.
            if (activePlan?.id == planId && plan.plan()?.current?.key == step.key) {
                if (text.isNullOrBlank()) productError.productError("电脑端还没有写出 ${planResultPath(step)}")
                else if (automatic && product.product() != null) {
                    productError.productError("电脑端已写好结果；当前产物没有被覆盖，可选择读取并替换。")
                } else {
                    product.product(text.trim())
                    editingProduct.editingProduct(false)
                }
            }
        } catch (e: Exception) {
            // Failures are reported even if the plan or step has changed since the read began.
            productError.productError(friendlyError(e))
        }
        reading.reading(false)
    }
}
