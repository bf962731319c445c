/*
 * Turns an index into its item's content type by applying the given function to items[index];
 * out-of-range indices throw.
 */
package com.melvania.mobile

class ChapterItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
