/*
 * One locally stored book: its UUID id, title and creation millis.
 */
package com.melvania.mobile

data class MobileBook(val id: String, val title: String, val createdAt: Long)
