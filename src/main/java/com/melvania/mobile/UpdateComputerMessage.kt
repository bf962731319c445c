/*
 * Returns a fixed Chinese notice requesting a newer desktop client.
 */
package com.melvania.mobile

internal suspend fun updateComputerMessage(): String = "本任务需要新版电脑端。请不要执行任何操作或修改文件，只回复：请更新电脑端后再发起 AI 味检测。"
