package com.melvania.mobile

/** 跨书待办（含所属书） */
data class CrossBookTodo(
    val bookId: String, val bookTitle: String,
    val kind: String, val text: String, val priority: Int
)
