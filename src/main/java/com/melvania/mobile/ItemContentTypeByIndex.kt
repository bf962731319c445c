/*
 * Adapts a per-node content-type function into the index-based lookup that lazy lists use.
 */
package com.melvania.mobile

internal class ItemContentTypeByIndex(
    private val contentType: (NodeInfo) -> Any,
    private val items: List<NodeInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
