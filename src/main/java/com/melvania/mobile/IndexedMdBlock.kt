package com.melvania.mobile

/** Maps a block back to its line range. */
data class IndexedMdBlock(val block: MdBlock, val startLine: Int, val endLine: Int)
