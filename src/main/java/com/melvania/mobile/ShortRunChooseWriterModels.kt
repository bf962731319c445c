/*
 * Returns AgentGateway.models() as is, the same call screenModels makes.
 */
package com.melvania.mobile

internal suspend fun chooseWriterModels(): List<GatewayModelInfo> = AgentGateway.models()
