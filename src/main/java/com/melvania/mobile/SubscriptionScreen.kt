/*
 * Loads and shows the user's subscription: the current plan card, the list of plans with the
 * current one marked, the points rate, and a serial-number redeem box. SubscriptionScreen creates
 * one set of MutableState holders and passes it to loadSubscriptionScreen from the first-entry
 * effect, the realtime collector, the refresh action and a successful redeem, so every path writes
 * the same state. The shared loading flag lets only one load run at a time: a call that arrives
 * while a load is running returns at once and is not queued. Overview and plan failures are
 * tracked apart, so a failed plan list does not hide the current plan.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 序列号输入框只把显示转成大写，逐字对应，光标位置不变。 */
internal val UpperCaseDisplay = VisualTransformation { text ->
    TransformedText(AnnotatedString(text.text.map { it.uppercaseChar() }.joinToString("")), OffsetMapping.Identity)
}

/** 读订阅总览与套餐；总览失败记入 error，套餐失败只置 plansFailed。 */
internal fun loadSubscriptionScreen(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    overview: MutableState<JSONObject?>,
    plans: MutableState<List<JSONObject>>,
    rate: MutableState<Double?>,
    plansFailed: MutableState<Boolean>,
) {
    // The flag is checked and set on the calling thread before launch, so a second call made
    // before the coroutine starts is already turned away.
    if (loading.value) return
    loading.value = true
    scope.launch {
        try {
            // p is nullable: a null second value means the plans request failed while the overview
            // succeeded.
            val (o, p) = io { loadSubscriptionOverview() }
            overview.value = o
            // A successful overview clears any error left by an earlier failed load.
            error.value = null
            // When p is null, plans and rate keep their previous values and only this flag reports
            // the failure.
            plansFailed.value = p == null
            if (p != null) {
                val arr = p.optJSONArray("items")
                // A missing items array gives an empty list, and entries that are not objects are
                // skipped, so [{…}, 5, {…}] yields two plans.
                plans.value = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
                // A missing key and an explicit JSON null both give null, which hides the rate
                // line.
                rate.value = if (p.has("rate") && !p.isNull("rate")) p.optDouble("rate") else null
            }
        } catch (e: Exception) {
            // overview and plans keep whatever an earlier load put there.
            error.value = friendlyError(e)
        } finally {
            // The flag is cleared in finally so that one failure does not block every later load.
            loading.value = false
        }
    }
}

/** 订阅中心：当前方案、可选套餐、兑换序列号。 */
@Composable
fun SubscriptionScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val plans = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val rate = remember { mutableStateOf<Double?>(null) }
    val plansFailed = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val redeeming = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    LaunchedEffect(Unit) { loadSubscriptionScreen(scope, loading, error, overview, plans, rate, plansFailed) }
    LaunchedEffect(Unit) { Realtime.events.collect(SubscriptionEventCollector(scope, loading, error, overview, plans, rate, plansFailed)) }
    val redeem: () -> Unit = redeem@{
        // This uses the same normalisation the field displays: " ab12 " is sent as "AB12".
        val c = code.value.trim().uppercase()
        // Blank input is ignored, and so is a tap while a redeem is already in flight.
        if (c.isEmpty() || redeeming.value) return@redeem
        redeeming.value = true
        message.value = null
        scope.launch {
            try {
                io { redeemLicenseCall(c) }
                message.value = "兑换成功" to true
                // The input is cleared only on success. On failure it stays so the user can try
                // again.
                code.value = ""
                // This refreshes the plan and expiry. If a load is already running, the call
                // returns without loading.
                loadSubscriptionScreen(scope, loading, error, overview, plans, rate, plansFailed)
            } catch (e: Exception) {
                message.value = friendlyError(e) to false
            } finally {
                redeeming.value = false
            }
        }
    }

    PageScaffold("订阅", onBack = { nav.back() }, actions = subscriptionRefreshAction(scope, loading, error, overview, plans, rate, plansFailed)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val o = overview.value
            GlassCard {
                // The overview is checked before the error, so after a failed refresh the earlier
                // overview is still shown and the error is not.
                when {
                    o != null -> {
                        Text("当前方案", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                        // planName falls back to the raw plan field.
                        Text(o.optString("planName", o.optString("plan")), color = MelvaNiaTheme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // A missing expiresAt, or a JSON null, shows as never expiring.
                        Text(o.optNullableString("expiresAt")?.let { "有效期至 ${fmtTime(it)}" } ?: "长期有效", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    }
                    error.value != null -> Text("读不到订阅信息：${error.value}", color = MelvaNiaTheme.rose)
                    else -> Text("读取中…", color = MelvaNiaTheme.textMuted)
                }
            }
            // This notice appears above whatever plan rows an earlier load left.
            if (plansFailed.value) Text("套餐列表暂时读不到", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            // A row is marked current when its id equals the overview's plan field.
            plans.value.forEach { p ->
                val current = p.optString("id") == o?.optString("plan")
                GlassCard {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(p.optString("name") + if (current) "（当前）" else "", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                        Text("¥${p.optInt("priceMonthly")}/月", color = MelvaNiaTheme.primary)
                    }
                    Text(p.optString("summary"), color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                }
            }
            rate.value?.let { Text("额度按 1 元 = ${fmtPoints(it)} 计", color = MelvaNiaTheme.textMuted, fontSize = 11.sp) }
            GlassCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { SubscriptionScreenSubCardContent(code, redeeming, message, redeem) } }
        }
    }
}
