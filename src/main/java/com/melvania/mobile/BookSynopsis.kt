package com.melvania.mobile

/** 书级梗概。 */
data class BookSynopsis(val text: String, val exists: Boolean, val sha256: String? = null)
