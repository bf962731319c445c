/*
 * Serializable request settings with defaults (count five, web off) that become a JSON object
 * keyed by the property names.
 */
package com.melvania.mobile

import org.json.JSONObject

internal data class RadarInput(
    val platform: String = "不限平台",
    val channel: String = "不限",
    val genres: String = "",
    val readers: String = "",
    val length: String = "",
    val avoid: String = "",
    val ideas: String = "",
    val material: String = "",
    val allowWeb: Boolean = false,
    val count: Int = 5,
) : java.io.Serializable {
    /**
     * Material is added last and only when includeMaterial is true, so callers can leave the
     * material text out of the payload.
     */
    fun toJson(includeMaterial: Boolean = true): JSONObject {
        return JSONObject()
            .put("platform", platform)
            .put("channel", channel)
            .put("genres", genres)
            .put("readers", readers)
            .put("length", length)
            .put("avoid", avoid)
            .put("ideas", ideas)
            .put("allowWeb", allowWeb)
            .put("count", count)
            .apply { if (includeMaterial) put("material", material) }
    }
}
