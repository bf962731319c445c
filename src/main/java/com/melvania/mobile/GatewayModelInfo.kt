/*
 * Describes one gateway model by id, API format, capabilities and availability; display name,
 * description and pricing default to null.
 */
package com.melvania.mobile

data class GatewayModelInfo(
    val id: String,
    val apiFormat: String,
    val capabilities: List<String>,
    val available: Boolean,
    val displayName: String? = null,
    val description: String? = null,
    val pricing: AssistantPricing? = null,
)
