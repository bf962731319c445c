/*
 * Holds a chapter label with a beat's kind, level and note; visible only within this file.
 */
package com.melvania.mobile

private data class ThrillDraft(val chapter: String, val kind: String, val level: Int, val note: String)
