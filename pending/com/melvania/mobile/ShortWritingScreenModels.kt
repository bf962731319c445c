/*
 * Returns the model list from AgentGateway.models() as is.
 */
package com.melvania.mobile

internal suspend fun screenModels(): List<GatewayModelInfo> = AgentGateway.models()
