package com.melvania.mobile

import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the message block and returns its result.
internal suspend fun CoroutineScope.runMessageBlock(block: suspend () -> String): String = block()
