/*
 * Sorts desktops whose source is not "custom" ahead of custom ones.
 */
package com.melvania.mobile

internal class DesktopSourceComparator : Comparator<DesktopModel> {

        override fun compare(a: DesktopModel, b: DesktopModel): Int {
            val av = a.source == "custom"
            val bv = b.source == "custom"
            // Since false sorts before true, custom versus built-in returns 1.
            return compareValues(av, bv)
        }

}
