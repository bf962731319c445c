/*
 * Returns a fixed Chinese notice asking for a desktop update and re-dispatch.
 */
package com.melvania.mobile

fun chapterDispatchUpdateNotice(): String = "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新下发。"
