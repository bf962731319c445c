@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.melvania.mobile

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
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
 * The rule's interceptors keep a withContext(Dispatchers.IO) block on this dispatcher; while [ioOffMain]
 * is set such a block runs on Dispatchers.IO, for work that refuses the main thread (Tasks.await).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainThreadEffects : TestDispatcher() {
    @Volatile var ioOffMain = false
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    private fun CoroutineContext.wantsIo() = ioOffMain && fold(false) { io, e -> io || e === Dispatchers.IO }
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper() || context.wantsIo()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (context.wantsIo()) return Dispatchers.IO.dispatch(context, block)
        val once = AtomicBoolean()
        val run = Runnable { if (once.compareAndSet(false, true)) block.run() }
        main.post(run)
        scheduler.registerEvent(this, 0, run, context) { once.get() }
    }
}
