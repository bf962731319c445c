package com.melvania.mobile

// 已保存的书籍封面字节及其版本号
data class SavedBookCover(val bytes: ByteArray, val version: String?)
