/*
 * Sends the local OCR full text and display name through Api, tagging each call with a new random
 * UUID.
 */
package com.melvania.mobile

import java.util.UUID
import org.json.JSONObject

internal suspend fun submitOcrRecognition(
    result: LocalOcrEngine.Result,
    displayName: String,
): JSONObject {
    return Api.submitClientOcrResult(
        result.fullText,
        displayName,
        UUID.randomUUID().toString(),
    )
}
