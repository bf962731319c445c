/*
 * Returns fixed Chinese instructions: reply only by requesting a desktop update.
 */
package com.melvania.mobile

internal suspend fun newDesktopMessage(): String = "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后重新制作封面。"
