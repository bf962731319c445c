/*
 * Stores the full text that Api returns for a node in the shared reference.
 */
package com.melvania.mobile

import kotlin.jvm.internal.Ref

internal fun fetchFullText(ft: Ref.ObjectRef<Api.FullText?>, nodeId: String) {
    ft.element = Api.fullText(nodeId)
}
