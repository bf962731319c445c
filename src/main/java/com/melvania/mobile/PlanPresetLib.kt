/*
 * Immutable bundle of the preset lists that PlanPresetRepo parses, caches and returns.
 */
package com.melvania.mobile

data class PlanPresetLib(
    val version: String,
    val genres: List<Pair<String, String>>,
    val presets: List<PlanPresetInfo>,
    val ideas: List<PlanPresetSeed>,
    val synopses: List<PlanPresetSeed>,
    val extras: List<PlanPresetExtra>,
    val hooks: List<PlanPresetHookSeed>,
) {
    /**
     * Recomputed on each access; keeps the first element of each genre pair, in order.
     */
    val genreNames: List<String> get() = genres.map { it.first }
}
