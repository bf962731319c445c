package com.melvania.mobile

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the local book's cover.png; null when the file does not exist.
internal suspend fun localCoverBytes(context: Context, localBookId: String): ByteArray? = withContext(Dispatchers.IO) {
    // A missing path or a directory gives null here instead of making readBytes throw.
    File(MobileBooks.bookDir(MobileBooks.root(context), localBookId), "cover.png").takeIf { it.isFile }?.readBytes()
}
