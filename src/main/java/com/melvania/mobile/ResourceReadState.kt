/*
 * Pairs an optional ResourceView with an offline flag and an optional empty-state message.
 */
package com.melvania.mobile

data class ResourceReadState(
    val view: ResourceView?,
    val offline: Boolean,
    val emptyMessage: String?,
)
