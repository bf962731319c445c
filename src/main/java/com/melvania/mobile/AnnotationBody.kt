/*
 * Fetches an annotation by id on the IO dispatcher, returning its body string.
 */
package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun annotationBody(id: String): String = withContext(Dispatchers.IO) {
    Api.annotation(id).optString("body")
}
