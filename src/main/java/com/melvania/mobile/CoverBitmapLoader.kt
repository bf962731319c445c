package com.melvania.mobile

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Load the book's saved cover from its local files dir (null if none). */
internal suspend fun loadCoverBitmap(context: Context, localBookId: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        val file = File(MobileBooks.bookDir(MobileBooks.root(context), localBookId), "cover.png")
        // A missing cover, or a directory named cover.png, yields null without reading anything.
        if (!file.isFile) return@withContext null
        coverBitmap(file.readBytes())
    }
