package com.melvania.mobile

import org.json.JSONObject

/**
 * The request is keyed only by the chapter's nodeId.
 */
private suspend fun chapterNodeText(cf: ChapterFile): JSONObject =
    Api.nodeTextAll(cf.nodeId)
