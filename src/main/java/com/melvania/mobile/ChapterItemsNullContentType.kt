/*
 * A content-type function that ignores its argument and returns null for every item.
 */
package com.melvania.mobile

object ChapterItemsNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
