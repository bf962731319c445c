package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

// Parsing of the server-managed plan preset library: genres with their
// default preset, presets, idea/synopsis seeds, extras and hook seeds.
// Returns null when the payload or its genre list is missing or empty.

private fun JSONObject?.strArr(key: String): List<String> {
    // Blank entries are dropped, so an empty list means untagged, which seedsFor and extrasFor
    // treat as matching every genre.
    val a = this?.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).mapNotNull { i -> a.optString(i).trim().takeIf { it.isNotEmpty() } }
}

/**
 * optString gives "" for a missing key, so the result is never null and at most max characters.
 */
private fun JSONObject?.optTrimmed(key: String, max: Int): String = this?.optString(key)?.trim()?.take(max).orEmpty()

internal fun parsePlanPresetLib(root: JSONObject): PlanPresetLib? {
    val payload = root.optJSONObject("payload") ?: return null
    val genres = payload.optJSONArray("genres") ?: return null
    val genreList = (0 until genres.length()).mapNotNull { i ->
        val g = genres.optJSONObject(i) ?: return@mapNotNull null
        val name = g.optString("name").trim()
        // Genres without a name are skipped; an empty defaultPreset is kept as "".
        if (name.isEmpty()) null else name to g.optString("defaultPreset").trim()
    }
    // Without at least one named genre the whole lib is rejected, even if presets or seeds parsed.
    if (genreList.isEmpty()) return null
    val presets = payload.optJSONArray("presets")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = p.optString("id").trim()
            val title = p.optString("title").trim()
            if (id.isEmpty() || title.isEmpty()) null
            else PlanPresetInfo(id, title.take(40), p.optString("summary").trim().take(60), p.strArr("genres"))
        }
    }.orEmpty()
    val extras = payload.optJSONArray("extras")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            val e = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = e.optString("id").trim()
            val text = e.optString("text").trim()
            if (id.isEmpty() || text.isEmpty()) null
            else PlanPresetExtra(id, text.take(40), text.take(300), e.optString("scope").trim(), e.strArr("genres"))
        }
    }.orEmpty()
    val hooks = payload.optJSONArray("hooks")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            val h = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = h.optString("id").trim()
            val title = h.optString("title").trim()
            if (id.isEmpty() || title.isEmpty()) null
            else PlanPresetHookSeed(
                id, title.take(60), h.optString("kind").trim(),
                h.optTrimmed("readerQuestion", 120), h.optTrimmed("detail", 500),
            )
        }
    }.orEmpty()
    return PlanPresetLib(
        version = root.optString("version").trim().ifEmpty { "server" },
        genres = genreList,
        presets = presets,
        ideas = parseSeeds(payload, "ideas"),
        synopses = parseSeeds(payload, "synopses"),
        extras = extras,
        hooks = hooks,
    )
}

private fun parseSeeds(payload: JSONObject, key: String): List<PlanPresetSeed> {
    val arr = payload.optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val s = arr.optJSONObject(i) ?: return@mapNotNull null
        val id = s.optString("id").trim()
        val title = s.optString("title").trim()
        val text = s.optString("text").trim()
        // A seed needs id, title and text; missing any one drops it.
        if (id.isEmpty() || title.isEmpty() || text.isEmpty()) null
        else PlanPresetSeed(id, title.take(60), text.take(2000), s.strArr("genres"))
    }
}

/** Seeds that apply to the current genre (untagged seeds and a blank genre match all). */
fun seedsFor(seeds: List<PlanPresetSeed>, genre: String): List<PlanPresetSeed> =
    seeds.filter { it.genres.isEmpty() || genre.isBlank() || it.genres.contains(genre) }

/** Extras for a scope (or without scope) that apply to the current genre. */
fun extrasFor(extras: List<PlanPresetExtra>, genre: String, scope: String): List<PlanPresetExtra> =
    extras.filter { (it.scope.isBlank() || it.scope == scope) && (it.genres.isEmpty() || genre.isBlank() || it.genres.contains(genre)) }

/**
 * Genre → default preset id from the remote lib, falling back to the compiled
 * defaults when the lib is missing or does not list the genre.
 */
fun defaultPresetForRemote(genre: String, lib: PlanPresetLib?): String {
    val g = genre.trim()
    if (g.isEmpty()) return ""
    // Matching is exact after trimming. A listed genre with an empty defaultPreset returns "",
    // because only an unlisted genre or a null lib reaches the compiled defaults.
    return lib?.genres?.firstOrNull { it.first == g }?.second ?: defaultPresetFor(g)
}
