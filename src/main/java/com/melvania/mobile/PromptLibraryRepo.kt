/*
 * Keeps the last successfully parsed library in a volatile field; snapshot reads it without
 * fetching.
 */
package com.melvania.mobile

/** 进程级单例：缓存最近一次成功拉取的提示词库。 */
object PromptLibraryRepo {
    @Volatile private var lib: PromptLibrary? = null

    fun snapshot(): PromptLibrary? = lib

    /**
     * 每次调用都重新拉取；成功则更新缓存并返回新库，失败则返回旧缓存；
     * 从没拿成功过返 null。
     */
    fun ensure(): PromptLibrary? {
        // Fetch or parse exceptions count as failure.
        val parsed = runCatching { parsePromptLibrary(Api.promptLibrary()) }.getOrNull()
        if (parsed != null) lib = parsed
        return lib
    }
}
