package com.melvania.mobile

/** 正典分面：标签 + [cats] 类别列表。 */
data class CanonDim(val label: String, val cats: List<String>)
