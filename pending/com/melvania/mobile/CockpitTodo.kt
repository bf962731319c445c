package com.melvania.mobile

/** 写作空间待办 */
data class CockpitTodo(val kind: String, val text: String, val priority: Int)
