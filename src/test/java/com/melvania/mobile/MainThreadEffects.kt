@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.melvania.mobile

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ApplyingContinuationInterceptor
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.internal.DelayPropagatingContinuationInterceptorWrapper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The compose rule's effect dispatcher, keeping the app's coroutines on the main thread as on a
 * device: the rule's default one resumes a LaunchedEffect on whatever thread finished its
 * withContext(IO). Work from another thread runs on the main looper, or in the rule's own loop
 * when the main thread waits there (whichever comes first). TestDispatcher's members are internal.
 * The rule adds its own interceptor to this one under a key of its own, so `+ Dispatchers.IO` leaves
 * it in the context as the interceptor of a withContext(Dispatchers.IO) block: it holds the block
 * for this dispatcher, and during a frame for the main thread when the frame ends. While [ioOffMain]
 * is set such a block runs on Dispatchers.IO, for work that refuses the main thread (Tasks.await).
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalStdlibApi::class, InternalTestApi::class)
class MainThreadEffects : TestDispatcher() {
    @Volatile var ioOffMain = false
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val once = AtomicBoolean()
        val run = Runnable { if (once.compareAndSet(false, true)) block.run() }
        main.post(run)
        scheduler.registerEvent(this, 0, run, context) { once.get() }
    }
    override fun plus(context: CoroutineContext) = super.plus(if (context is ApplyingContinuationInterceptor) OffMain(this, context) else context)

    /** The rule's interceptor, but a block asking for Dispatchers.IO goes there while [ioOffMain] is set. */
    private class OffMain(val effects: MainThreadEffects, val rule: ContinuationInterceptor) : DelayPropagatingContinuationInterceptorWrapper(rule) {
        override val key get() = Key
        override fun <T> interceptContinuation(continuation: Continuation<T>) =
            (if (effects.ioOffMain && continuation.context.fold(false) { io, e -> io || e === Dispatchers.IO }) Dispatchers.IO else rule).interceptContinuation(continuation)
        companion object Key : AbstractCoroutineContextKey<ContinuationInterceptor, OffMain>(ContinuationInterceptor, { it as? OffMain })
    }
}
