/*
 * Bundles planning versions with a loaded file and entry id; both may be null.
 */
package com.melvania.mobile

internal data class PlanningContent(
    val versions: List<PlanningVersion>,
    val file: LoadedPlanningFile?,
    val entryId: String?,
)
