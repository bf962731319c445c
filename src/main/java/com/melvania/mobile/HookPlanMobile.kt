/*
 * Turns bulleted plan lines into PlannedThrill records. A regex captures chapter, kind, level and
 * note, parseThrillPlanLine fills in defaults, and parseThrillPlan applies it to each line while
 * skipping blank notes.
 */
package com.melvania.mobile

/**
 * For example, "- 第12章｜打脸·大｜主角反击" gives chapter 12, kind 打脸, level 大 and note 主角反击, while a "?"
 * chapter becomes null.
 */
private val THRILL_PLAN_LINE = Regex(
    """^\s*[-*]\s*第\s*(\d{1,6}|\?)\s*章(?:附近)?\s*[｜|:：]\s*([^｜|·:：]{0,6}?)\s*(?:[·.]\s*([小中大]))?\s*[｜|:：]\s*(.+?)\s*$""")


/** 解析钩子文档某一行的爽点纪实；无法识别返回 null。 */
fun parseThrillPlanLine(line:String): PlannedThrill ? {
  val l = line.trimEnd('\r');val m  =THRILL_PLAN_LINE.find(l) ?: return null
  val ch=m.groupValues[1]
  return PlannedThrill(
      chapter = if (ch == "?") null else ch.toIntOrNull(),
      kind = m.groupValues[2].trim().ifBlank { "爽点" },
      level = m.groupValues[3].trim().ifBlank { "中" },
      note = m.groupValues[4].trim(),
  )
}

/** 从"爽点纪实"章节文本中解析出所有可识别行（含章号未定的）；封顶80 条。 */
fun parseThrillPlan(text:String?): List<PlannedThrill> {
  if (text.isNullOrBlank()) return emptyList()
  val out = ArrayList<PlannedThrill>()
  for (line in text.split("\n")) {
    val p = parseThrillPlanLine(line) ?: continue
    if (p.note.isBlank()) continue
    out.add(p.copy(note = p.note.take(120)))
    if (out.size >= 80) break
  }
  return out
}
