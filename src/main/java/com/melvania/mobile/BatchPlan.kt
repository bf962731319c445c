package com.melvania.mobile

/** 批量续作计划：从 [from] 章起共 [count] 章；[error] 非空时为拦截原因。 */
data class BatchPlan(
  val from: Int,
  val count: Int,
  val settleFirst: Int?,
  val error: String?,
) {
  /** 末章（含） */
  val to: Int get() = from + count - 1
}
