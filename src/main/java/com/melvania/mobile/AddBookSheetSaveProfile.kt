/*
 * Saves the profile for w's id, passing the entry that profiles holds under that id.
 */
package com.melvania.mobile

import org.json.JSONObject

internal fun addBookSheetSaveProfile(
    w: JSONObject,
    profiles: Map<String, JSONObject>
): JSONObject = Api.putBookProfile(w.optString("id"), true, profiles[w.optString("id")])
