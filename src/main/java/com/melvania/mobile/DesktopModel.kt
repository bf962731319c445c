/*
 * Holds one selectable model entry; only key and label are required.
 */
package com.melvania.mobile

data class DesktopModel(
    val key: String,
    val label: String,
    val desc: String? = null,
    val source: String? = null,
    val pricing: AssistantPricing? = null,
)
