/*
 * Resumes a waiting confirmation with the user's answer. Calls made after the continuation is
 * cancelled or already resumed are ignored.
 */
package com.melvania.mobile

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmCallback(
    private val cont: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (cont.isActive) cont.resume(ok)
    }
}
