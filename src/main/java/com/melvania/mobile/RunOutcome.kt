/*
 * Sealed final result of one run: finished text, a limit, a stop, a failure or a termination, each
 * with one string.
 */
package com.melvania.mobile

// 一次运行的最终结果
sealed class RunOutcome {
    data class Done(val text: String) : RunOutcome()
    data class Limit(val message: String) : RunOutcome()
    data class Stopped(val message: String = "已停止") : RunOutcome()
    data class Failed(val message: String) : RunOutcome()
    data class Terminated(val message: String) : RunOutcome()
}
