/*
 * Returns a fixed reply-only prompt asking the user to update the desktop app.
 */
package com.melvania.mobile

internal suspend fun growthActionSheetNotice(): String {
    return "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：「请把电脑端青羽 更新到最新版本后，再从手机复核成长阶梯」。"
}
