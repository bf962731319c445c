/*
 * Saves edited text for a workspace path through Api and puts the response in the shared
 * reference; an overwrite sends null instead of the held base revision.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal fun saveTextEdit(
    r: Ref.ObjectRef<JSONObject?>,
    wsId: String,
    path: String,
    text: String,
    overwrite: Boolean,
    toUtf8: Boolean,
    baseRev: MutableState<String?>,
) {
    r.element =
        Api.saveText(
            wsId,
            path,
            text,
            if (overwrite) null else baseRev.value,
            toUtf8,
            overwrite,
        )
}
