/*
 * Defines the closed set of block kinds that Markdown content is split into. Each kind is an
 * immutable data class except Divider, which is a single object with no data.
 */
package com.melvania.mobile

/**
 * Markdown 分块结果：标题、段落、列表项、代码块、表格、引用与分隔线。
 */
sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    /**
     * ListItem keeps depth, numbering and checkbox state together; number and isChecked are stored
     * even when isOrdered or isTask is false.
     */
    data class ListItem(
        val depth: Int, val isOrdered: Boolean, val number: Int,
        val isTask: Boolean, val isChecked: Boolean, val text: String,
    ) : MdBlock()
    data class CodeBlock(val language: String, val code: String) : MdBlock()
    data class Table(val headers: List<String>, val rows: List<List<String>>) : MdBlock()
    data class BlockQuote(val lines: List<String>) : MdBlock()
    data object Divider : MdBlock()
}
