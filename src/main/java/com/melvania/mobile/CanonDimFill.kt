package com.melvania.mobile

/** 正典分面充盈度：标签 / 条数 / 填充度。 */
data class CanonDimFill(val label: String, val count: Int, val fill: Float)
