/*
 * Fetches a knowledge-inject preview for the workspace in "plan" mode and stores the result in the
 * shared Ref.
 */
package com.melvania.mobile

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ShortRunActionsPreview(
    private val d: Ref.ObjectRef<JSONObject>,
    private val shortWsId: String,
) {
    suspend fun run() {
        d.element = Api.knowledgeInjectPreview(
            shortWsId,
            "番茄短故事 创作方法 细纲 写法 爆款",
            "plan",
        )
    }
}
