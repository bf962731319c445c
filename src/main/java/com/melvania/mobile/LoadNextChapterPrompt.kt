package com.melvania.mobile

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prefills the chat input with the next-chapter prompt built from the file
 * names in the book's chapter folder. The folder is listed off the main thread.
 */
suspend fun loadNextChapterPrompt(bookDir: File, input: MutableState<String>) {
    val names = withContext(Dispatchers.IO) { listChapterNames(bookDir) }
    // Assigned after withContext returns, so the state write runs on the caller's dispatcher, not
    // IO.
    input.value = nextChapterPrompt(names)
}
