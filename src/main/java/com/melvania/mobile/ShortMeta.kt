package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

/** Metadata for one shorts project. Ids are taxonomy keys; the names, hint and
 *  version travel alongside them. The trailing optional fields carry the title
 *  input, model pins and the knowledge toggle. */
data class ShortMeta(
    val idea: String,
    val targetWords: Int,
    val channelId: String,
    val genreId: String,
    val tagIds: List<String>,
    val channelName: String,
    val genreName: String,
    val genreHint: String,
    val tagNames: List<String>,
    val taxonomyVersion: String,
    val folder: String = "",
    val titleInput: String? = null,
    val auditModel: String? = null,
    val knowledgeOff: Boolean = false,
    val cloudModel: String? = null,
    val writeModel: String? = null,
) {
    /** Compact JSON with camelCase keys; null fields are left out. */
    fun toJson(): String = JSONObject()
        .put("idea", idea)
        .put("targetWords", targetWords)
        .put("channelId", channelId)
        .put("genreId", genreId)
        .put("tagIds", JSONArray(tagIds))
        .put("channelName", channelName)
        .put("genreName", genreName)
        .put("genreHint", genreHint)
        .put("tagNames", JSONArray(tagNames))
        .put("taxonomyVersion", taxonomyVersion)
        .put("folder", folder)
        .put("titleInput", titleInput)
        .put("auditModel", auditModel)
        .put("knowledgeOff", knowledgeOff)
        .put("cloudModel", cloudModel)
        .put("writeModel", writeModel)
        .toString()
}
