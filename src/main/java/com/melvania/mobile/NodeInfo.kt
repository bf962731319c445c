/*
 * Holds one server file node built from JSON, where absent fields read as defaults and a node is a
 * directory if isDir is true or type equals "dir".
 */
package com.melvania.mobile

import org.json.JSONObject

data class NodeInfo(
    val id: String,
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val annCount: Int,
) {
    /** 服务端的文件节点（/sync/nodes 的一项）。 */
    constructor(o: JSONObject) : this(
        o.optString("id"), o.optString("name"), o.optString("path"),
        o.optBoolean("isDir") || o.optString("type") == "dir",
        o.optLong("size"), o.optInt("openAnnotationCount"),
    )
}
