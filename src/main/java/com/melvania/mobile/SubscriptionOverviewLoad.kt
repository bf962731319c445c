/*
 * Fetches the subscription overview and public plans; a failed plans fetch yields null.
 */
package com.melvania.mobile

import kotlin.Pair

import org.json.JSONObject

internal fun loadSubscriptionOverview(): Pair<JSONObject, JSONObject?> = Pair(Api.subscriptionOverview(), runCatching { Api.publicPlans() }.getOrNull())
