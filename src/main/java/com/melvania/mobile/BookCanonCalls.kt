/*
 * Finds a workspace's canon knowledge base and lists its entries, disabled ones included. The
 * bases come from the same server as the rest of the app's data.
 */
package com.melvania.mobile

import org.json.JSONObject

/** 设定集与其余数据在同一台服务器上。 */
fun inkbrainBase(): String = Api.BASE

/** 本书设定集的条目（含停用的）。 */
fun listBookCanonEntries(baseId: String): List<JSONObject> =
    Api.knowledgeEntries(baseId, includeDisabled = true).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }

/** 本书的设定集（kind=canon 的知识库）与它的条目；还没有设定集时为 null 和空列表。 */
fun fetchBookCanon(wsId: String): Pair<JSONObject?, List<JSONObject>> {
    val bases = Api.knowledgeBases()
    val base = (0 until bases.length()).mapNotNull { bases.optJSONObject(it) }
        .firstOrNull { it.optString("kind") == "canon" && it.optString("workspaceId") == wsId }
    // With no match, the entries request is skipped and an empty list is returned.
    return base to (base?.let { listBookCanonEntries(it.optString("id")) } ?: emptyList())
}
