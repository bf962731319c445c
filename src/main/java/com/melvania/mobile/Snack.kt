package com.melvania.mobile

import kotlinx.coroutines.flow.MutableSharedFlow

// ── 应用内提示 ────────────────────
//
// 单例只负责发事件，由订阅 events 的界面负责显示。
// replay=0：没有订阅者时发出的事件会被丢弃。

object Snack {
    // extraBufferCapacity=16：订阅者处理不及时时最多缓冲 16 条，tryEmit 不会挂起。
    public val events: MutableSharedFlow<SnackMsg> =
        MutableSharedFlow(extraBufferCapacity = 16)

    /**
     * 发出一条提示。空白文本直接忽略。
     * 未显式传 [isError] 时，按文案是否包含"失败/错误"自动判定。
     */
    fun show(text: String, isError: Boolean = text.contains("失败") || text.contains("错误")) {
        if (text.isBlank()) return
        // tryEmit returns false when the 16-slot buffer is full, and that message is dropped.
        events.tryEmit(SnackMsg(text = text, isError = isError))
    }
}
