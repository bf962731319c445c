/*
 * Holds a limit and a starting chapter; ResourceView carries one optionally.
 */
package com.melvania.mobile

data class ResourceSummaryWindow(val limit: Int, val fromChapter: Int)
