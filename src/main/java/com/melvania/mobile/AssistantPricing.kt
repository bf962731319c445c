package com.melvania.mobile

/** 单个模型的价格 */
data class AssistantPricing(
  val input: Double,
  val output: Double,
  val cacheRead: Double,
  val cacheWrite: Double,
  val cacheWrite1h: Double,
)
