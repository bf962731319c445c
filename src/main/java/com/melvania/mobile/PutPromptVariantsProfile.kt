/*
 * Writes the variant map, serialized by promptVariantsJson, into the workspace's book profile and
 * returns the response.
 */
package com.melvania.mobile

import org.json.JSONObject

private suspend fun putPromptVariantsProfile(wsId: String, profile: JSONObject, next: Map<String, String>): JSONObject =
    Api.putBookProfile(
        wsId, null, profile,
        promptVariants = promptVariantsJson(next),
    )
