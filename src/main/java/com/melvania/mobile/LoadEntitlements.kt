/*
 * Fetches entitlements and stores them in the reference the caller supplied.
 */
package com.melvania.mobile

import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun loadEntitlements(fresh: Ref.ObjectRef<JSONObject>) {
    fresh.element = Api.entitlements()
}
