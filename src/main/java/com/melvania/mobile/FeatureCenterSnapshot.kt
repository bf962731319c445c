/*
 * Bundles JSON objects for workspaces, tasks, proposals and runners, plus hosts keyed by string;
 * task stats, usage and traffic may be null.
 */
package com.melvania.mobile

import org.json.JSONObject

data class FeatureCenterSnapshot(
    val workspaces: List<JSONObject>,
    val hosts: Map<String, JSONObject>,
    val tasks: List<JSONObject>,
    val taskStats: JSONObject?,
    val proposals: List<JSONObject>,
    val runners: List<JSONObject>,
    val usage: JSONObject?,
    val traffic: JSONObject?,
)
