package com.melvania.mobile

/** One cloud-assistant session that holds a slot of the plan's quota. */
data class SessionSlot(
    val id: String,
    val kind: String,
    val deviceName: String?,
    val startedAt: String?,
)

/** The plan's session quota: limit (-1 when unknown) and the sessions holding it now. */
data class SessionSlots(val limit: Int, val active: List<SessionSlot>) {
    val full: Boolean get() = limit >= 0 && active.size >= limit
}
