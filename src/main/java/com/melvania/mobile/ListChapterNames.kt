/*
 * Lists the file names in the book's chapter folder. The list is empty if the folder is missing or
 * unreadable.
 */
package com.melvania.mobile

import java.io.File

internal fun listChapterNames(bookDir: File): List<String> {
    val dir = File(bookDir, "正文")
    return dir.listFiles()?.mapNotNull { it.name } ?: emptyList()
}
