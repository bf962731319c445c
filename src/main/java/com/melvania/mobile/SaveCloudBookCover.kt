package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Uploads the cover bytes against the currently known cloud version.
internal suspend fun saveCloudBookCover(cloudBookId: String, bytes: ByteArray, cloudVersion: MutableState<String?>): JSONObject {
    return withContext(Dispatchers.IO) {
        // The version is read when the IO block runs; a null version throws here, so callers need
        // a known version first.
        Api.saveCloudBookCover(cloudBookId, bytes, cloudVersion.value!!)
    }
}
