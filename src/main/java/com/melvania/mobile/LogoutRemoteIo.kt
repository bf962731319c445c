/*
 * Runs Api.logoutRemote on Dispatchers.IO and suspends until it returns; any exception reaches the
 * caller.
 */
package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LogoutRemoteIo {
    suspend fun run() {
        withContext(Dispatchers.IO) { Api.logoutRemote() }
    }
}
