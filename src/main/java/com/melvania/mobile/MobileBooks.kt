/*
 * Keeps phone-written books on disk, one directory per book, named by a UUID and holding a
 * book.json with the id, title and createdAt. create checks the title, makes the directory and
 * writes the metadata. list reads every subdirectory back into MobileBook values, newest first,
 * and delete and writeLocalFullText find the directory through bookDir.
 */
package com.melvania.mobile

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.UUID

/// Registry root: one directory per phone-writing book under filesDir.
internal object MobileBooks {
  fun root(ctx: Context): File = File(ctx.filesDir, "mobile-books")

  fun bookDir(root: File, id: String): File {
    // UUID.fromString throws IllegalArgumentException for any other string, so delete and
    // writeLocalFullText fail before touching files.
    UUID.fromString(id) // only UUID ids name a book directory
    return File(root, id)
  }

  fun list(ctx: Context): List<MobileBook> = list(root(ctx))

  fun list(root: File): List<MobileBook> =
    (root.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull { dir ->
      val meta = File(dir, "book.json")
      if (!meta.isFile) {
        null
      } else {
        // A broken or incomplete book.json drops just that book; a missing createdAt reads as 0
        // and sorts last.
        runCatching {
          val json = JSONObject(meta.readText())
          MobileBook(json.getString("id"), json.getString("title"), json.optLong("createdAt", 0))
        }.getOrNull()
      }
    }).sortedByDescending { it.createdAt }

  fun create(ctx: Context, title: String): MobileBook = create(root(ctx), title)

  fun create(root: File, title: String): MobileBook {
    val clean = title.trim()
    require(clean.length in 1..60) { "书名需要 1–60 个字符" }
    val id = UUID.randomUUID().toString()
    val dir = File(root, id)
    check(dir.mkdirs()) { "无法创建本机书目录" }
    val book = MobileBook(id, clean, System.currentTimeMillis())
    try {
      File(dir, "book.json").writeText(
        JSONObject().put("id", book.id).put("title", book.title)
          .put("createdAt", book.createdAt).toString()
      )
    } catch (e: Exception) {
      // Removes the half-made directory, then rethrows the write error.
      dir.deleteRecursively()
      throw e
    }
    return book
  }

  /** 写本机书里的一个文本文件（按书内相对路径，缺的目录一并建好）。 */
  fun writeLocalFullText(ctx: Context, id: String, path: String, text: String) {
    val file = File(bookDir(root(ctx), id), path)
    file.parentFile?.mkdirs()
    file.writeText(text)
  }

  fun delete(ctx: Context, id: String) = delete(root(ctx), id)

  fun delete(root: File, id: String) {
    bookDir(root, id).deleteRecursively()
  }
}
