package com.melvania.mobile

/** Orders sections by their number, ascending. */
class ShortSectionNumberComparator : Comparator<ShortSection> {
    /**
     * Equal numbers compare as 0, so a stable sort keeps their relative order.
     */
    override fun compare(a: ShortSection, b: ShortSection): Int = a.number.compareTo(b.number)
}
