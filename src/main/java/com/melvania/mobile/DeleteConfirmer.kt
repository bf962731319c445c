package com.melvania.mobile

/** 二次确认：confirm(path) 返回 true 才放行。 */
interface DeleteConfirmer {
    /**
     * Returning false blocks that path. It suspends, so an implementation may wait for an answer.
     */
    suspend fun confirm(path: String): Boolean
}
