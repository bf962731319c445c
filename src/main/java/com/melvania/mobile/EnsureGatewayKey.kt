/*
 * Suspends until AgentGateway returns the gateway key for this context.
 */
package com.melvania.mobile

import android.content.Context

internal suspend fun ensureGatewayKey(ctx: Context): String =
    AgentGateway.ensureKey(ctx)
