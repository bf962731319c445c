/*
 * Maps an index to the non-null key the given function computes for items[index].
 */
package com.melvania.mobile

class ChapterItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
