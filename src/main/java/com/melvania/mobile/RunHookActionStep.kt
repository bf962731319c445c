/*
 * Runs the given blocking action on Dispatchers.IO, suspending until it finishes.
 */
package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在协程中执行爽点伏笔操作。 */
suspend fun runHookActionStep(action: () -> Unit) {
    withContext(Dispatchers.IO) {
        action()
    }
}
