/*
 * Stores the JSON from Api.ocrTextsPage(1, 1) in the caller's reference holder.
 */
package com.melvania.mobile

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun ocrCenterLoadTotal(d: Ref.ObjectRef<JSONObject>) {
    d.element = Api.ocrTextsPage(1, 1)
}
