package com.melvania.mobile

/** 书级顶层 job 行。 */
data class BookJobRow(
  val annotationId: String,
  val kindLabel: String,
  val title: String,
  val status: JobStatus,
  val updatedAt: String,
)
