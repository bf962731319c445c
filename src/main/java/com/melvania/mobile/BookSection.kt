package com.melvania.mobile

/** 书级子分区：创作 / 目录 / 资料。 */
enum class BookSection(val label: String) { CREATE("创作"), CATALOG("目录"), MATERIALS("资料") }
