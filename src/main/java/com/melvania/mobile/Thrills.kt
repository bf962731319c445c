/*
 * Scans a markdown string for the first line that, once trimmed, is exactly a level-two 爽点
 * heading, then turns each matching bullet below it into a ThrillBeat, keeping their order.
 */
package com.melvania.mobile

// 「爽点」标注解析：纯函数，零 Android 依赖。读 markdown 中「## 爽点」段（到下一个标题为止），
// 每行抽档名 + 标注等级 + 缩述。等级：大 = 3，中 = 2，其余 = 1。
object Thrills {
    private val HEAD = Regex("""^##\s*爽点\s*$""")
    private val ANY_HEAD = Regex("""^#{1,6}\s""")
    /**
     * Example: "- 【甲·大】 破局" gives name 甲, mark 大 and text 破局; with no mark, group 2 is empty and
     * the level falls to 1.
     */
    private val LINE = Regex("""^\s*[-*]\s*【([^】·]{1,8})(?:·([小中大]))?】\s*(.*?)\s*$""")

    fun parse(md: String): List<ThrillBeat> {
        val lines = md.split("\n").map { it.trimEnd('\r') }
        val start = lines.indexOfFirst { HEAD.matches(it.trim()) }
        if (start < 0) return emptyList()
        val out = mutableListOf<ThrillBeat>()
        for (i in start + 1 until lines.size) {
            // Lines that fail LINE are skipped rather than ending the section.
            if (ANY_HEAD.containsMatchIn(lines[i])) break
            LINE.find(lines[i])?.let { m ->
                val level = when (m.groupValues[2]) {
                    "大" -> 3
                    "中" -> 2
                    "小" -> 1
                    else -> 1
                }
                out.add(ThrillBeat(m.groupValues[1], level, m.groupValues[3]))
            }
        }
        return out
    }
}
