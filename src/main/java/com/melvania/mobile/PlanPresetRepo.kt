package com.melvania.mobile

object PlanPresetRepo {
    /**
     * Volatile so a value set by ensure() is visible to snapshot() callers.
     */
    @Volatile private var lib: PlanPresetLib? = null

    fun snapshot(): PlanPresetLib? = lib

    /** Loads the preset library; on failure falls back to the last loaded copy. */
    fun ensure(): PlanPresetLib? {
        val n = runCatching { parsePlanPresetLib(Api.planPresets()) }.getOrNull()
        // Only a successful parse replaces lib, so failures never clear it.
        if (n != null) lib = n
        return n ?: lib
    }
}
