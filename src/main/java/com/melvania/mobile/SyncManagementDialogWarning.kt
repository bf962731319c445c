package com.melvania.mobile

/** Message returned when directory management needs a newer desktop client. */
internal suspend fun syncManagementWarning(): String =
    "此操作需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新打开目录管理。"
