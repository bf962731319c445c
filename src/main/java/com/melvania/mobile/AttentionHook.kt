package com.melvania.mobile

/** 待关注伏笔：伏笔 + 是否超期 + 章数 */
data class AttentionHook(
  val hook: StoryHookInfo,
  val overdue: Boolean,
  val chapters: Int,
)
