/*
 * Value record pairing an id and a name with a directory flag.
 */
package com.melvania.mobile

internal data class SkillDocument(val id: String, val name: String, val directory: Boolean)
