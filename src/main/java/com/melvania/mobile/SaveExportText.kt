package com.melvania.mobile

import org.json.JSONObject

private suspend fun saveExportText(
    wsId: String,
    path: String,
    merged: String,
    wsName: String,
    exportTxt: Boolean,
): JSONObject {
    // Only Markdown gets a workspace-name heading; both end with one newline.
    val text =
        if (exportTxt) merged + "\n"
        else "# $wsName\n\n" + merged + "\n"
    return Api.saveText(wsId, path, text, null)
}
