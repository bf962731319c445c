/*
 * A content-type function that ignores its item and always returns null.
 */
package com.melvania.mobile

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
