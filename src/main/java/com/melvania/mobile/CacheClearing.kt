package com.melvania.mobile

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the app cache, then refreshes the shown cache size and reports the result. */
internal suspend fun clearCacheAndReport(
    cacheBytes: MutableLongState,
    toast: MutableState<String>
) {
    // A thrown exception counts as false, giving the partial-failure message instead of a crash.
    val cleared = withContext(Dispatchers.IO) { runCatching { CacheClearer()() }.getOrDefault(false) }
    // Measured after clearing; a failed read shows zero.
    val size = withContext(Dispatchers.IO) { runCatching { CacheSizeLoader()() }.getOrDefault(0L) }
    cacheBytes.longValue = size
    toast.value = if (cleared) "已清理应用缓存" else "部分缓存未能清理"
}
