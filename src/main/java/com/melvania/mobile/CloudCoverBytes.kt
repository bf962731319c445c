package com.melvania.mobile

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the cached cover of a cloud book; null when the file does not exist.
internal suspend fun cloudCoverBytes(context: Context, cloudBookId: String): ByteArray? = withContext(Dispatchers.IO) {
    // Any path that is not a regular file gives null, so readBytes never runs on it.
    cloudBookCoverFile(context, cloudBookId).takeIf { it.isFile }?.readBytes()
}
