package com.melvania.mobile

import org.json.JSONObject

/// Chapter file name, e.g. 第008章.md.
private val CHAPTER_FILE_RE = Regex("^第(\\d{3,4})章\\.md$")

/// Rewrites model wording in assistant copy: 心智模型 → 心智框架, 人格模型 → 人格画像,
/// any other 模型 → 助手. Any english identifier named `agent` is rendered as 助手 as well.
internal fun assistantDisplayText(text: String): String = text
  .replace("心智模型", "心智框架")
  .replace("人格模型", "人格画像")
  .replace("模型", "助手")
  .replace(Regex("\\bagent\\b", RegexOption.IGNORE_CASE), "助手")

/// Only available chat-format models with tool use are offered as the
/// in-book assistant's choice.
internal fun mobileAgentModels(models: List<GatewayModelInfo>): List<GatewayModelInfo> =
  models.filter { it.available && it.apiFormat == "chat" && it.capabilities.contains("tool_use") }

/// Upgrade hint when the writing.mobile_agent entitlement is not on; null when
/// it is on or when entitlements are unknown.
internal fun mobileAgentGateHint(entitlements: JSONObject?): String? {
  // A missing, null or false "bool" counts as off and shows the hint.
  if (entitlements == null) return null
  val access = entitlements.optJSONObject("writing.mobile_agent")
  val allowed = access?.takeIf {
    it.has("bool") && !it.isNull("bool") && it.optBoolean("bool")
  } != null
  return if (allowed) null else "手机写作需要 Pro 或 Ultra"
}

/// Banner copy for an `interrupted` status; null for any other status.
internal fun interruptedBannerText(status: String?): String? =
  if (status == "interrupted")
    "上次离开时有一轮还没做完，已停在那一步；已写入的内容都保留，直接发消息可以接着做。"
  else null

/// Prompt for the next chapter: max(第NNN章) over the given file names + 1,
/// zero-padded to 3 digits below 1000.
internal fun nextChapterPrompt(fileNames: List<String>, words: Int = 3000): String {
  // File names not matching 第NNN章.md are ignored; with none left, the next chapter is 1.
  val next = fileNames
    .mapNotNull { CHAPTER_FILE_RE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
    .maxOrNull()?.plus(1) ?: 1
  // Example: 第008章 gives next 9, written as 第009章.md while the prompt says 第 9 章; 第999章 gives
  // 1000, unpadded.
  val nnn = if (next >= 1000) next.toString() else next.toString().padStart(3, '0')
  return "写第 $next 章。先用 list_dir 看目录结构，读「立项规划」里的设定（有的话）和最近三章的正文，" +
    "然后把这一章的正文写进 正文/第${nnn}章.md（不少于 $words 字，不要写标题以外的说明文字）。" +
    "写完用三五句话告诉我这一章写了什么。"
}
