/*
 * Describes whether the host device can run remote annotation tasks; blockedReason turns the first
 * failed check into a message.
 */
package com.melvania.mobile

/** 远程批注执行链路前置状态 */
data class DesktopAgentState(
    val hostBound: Boolean,
    val hostName: String?,
    val online: Boolean,
    val ready: Boolean,
    val models: List<DesktopModel>,
    val defaultKey: String?
) {
    val blockedReason: String? get() {
        val name = hostName ?: "未知"
        // Order matters: binding, then online, then ready; null means nothing blocks.
        return when {
            !hostBound -> "该空间还没有主设备"
            !online -> "主设备「$name」不在线，无法发起批注任务：打开那台电脑的青羽后即可"
            !ready -> "主设备「$name」还没有配置云端助手"
            else -> null
        }
    }
}
