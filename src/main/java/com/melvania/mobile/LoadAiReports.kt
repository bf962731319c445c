package com.melvania.mobile

import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * The result replaces whatever array the ObjectRef held before.
 */
private suspend fun loadAiReports(arr: Ref.ObjectRef<JSONArray>, wsId: String) {
    arr.element = Api.children(wsId, "AI味检测")
}
