/*
 * Condenses a Markdown-like planning text into a short growth summary, or null when nothing
 * meaningful is found. planningGrowthSummary splits the text into ## sections and parses list
 * items with growthRecord. Each section's title prefix decides whether it feeds stage-timeline
 * lines, ladder lines or guard lines, and growthField cleans and truncates text throughout.
 * Ladders, timeline and guards are then joined in that order and cut to a length budget.
 */
package com.melvania.mobile

/**
 * Turns line breaks into one space, strips ｜, 【 and 】, and trims; longer text keeps max - 1
 * characters plus an ellipsis, so a 45-character value with max 40 comes back 40 long.
 */
private fun growthField(value: String, max: Int): String {
    val clean = value
        .replace(Regex("[\\r\\n]+"), " ")
        .replace(Regex("[｜【】]"), "")
        .trim()
    if (clean.length <= max) return clean
    return clean.take(max - 1) + "…"
}

// Parses a "- " / "* " list item into an id, a name, a chapter range and labelled fields.
private fun growthRecord(line: String): GrowthRecord? {
    val trimmed = line.trim()
    val entry = trimmed.replaceFirst(Regex("^[-*]\\s+"), "")
    // A line without a leading - or * marker yields null, so callers can mapNotNull over every
    // line.
    if (!Regex("^[-*]\\s+").containsMatchIn(trimmed)) return null
    val parts = entry.split(Regex("\\s*[·｜]\\s*"))
        .filter { it.isNotBlank() }
    var id = ""
    var name = ""
    var chapterFrom: Int? = null
    var chapterTo: Int? = null
    val fields = linkedMapOf<String, String>()
    for ((index, part) in parts.withIndex()) {
        val chapter = Regex("^第\\s*(\\d+)\\s*[-~–—至到]\\s*(\\d+)\\s*章$").matchEntire(part)
        val labelled = Regex("^([^：:·]{1,8})[：:]\\s*(.*)$").matchEntire(part)
        // Order matters: an id such as "A12" is taken only from the first part; "第 3-12 章" gives 3
        // and 12; "待定" is skipped; a label of one to eight characters before a colon makes a field
        // capped at 160; only the first leftover part becomes the name.
        when {
            index == 0 && Regex("^[A-Za-z]{1,2}\\d{1,3}$").matches(part) -> id = part
            chapter != null -> {
                chapterFrom = chapter.groupValues[1].toInt()
                chapterTo = chapter.groupValues[2].toInt()
            }
            part == "待定" -> Unit
            labelled != null -> fields[labelled.groupValues[1].trim()] = growthField(labelled.groupValues[2], 160)
            name.isEmpty() -> name = growthField(part, 40)
        }
    }
    return GrowthRecord(id, name, chapterFrom, chapterTo, fields)
}

fun planningGrowthSummary(raw: String): String? {
    val sections = mutableListOf<Pair<String, MutableList<String>>>()
    // Lines before the first ## heading belong to no section and are dropped.
    raw.lineSequence().forEach { line ->
        val heading = Regex("^##\\s+(.+?)\\s*$").matchEntire(line)
        if (heading != null) sections += heading.groupValues[1] to mutableListOf<String>()
        else sections.lastOrNull()?.second?.add(line)
    }

    val ladders = mutableListOf<String>()
    val timeline = mutableListOf<String>()
    val guards = mutableListOf<String>()
    // Guard sections never set this, so a text holding only guards returns null.
    var meaningful = false
    for ((title, sectionLines) in sections) {
        val records = sectionLines.mapNotNull { growthRecord(it) }
        when {
            title.contains(Regex("^(阶段总表|阶段对照)")) -> {
                val rows = records.filter { it.id.isNotEmpty() || it.name.isNotEmpty() }
                rows.forEach { row ->
                    meaningful = true
                    // Both ends must be present; 3 and 12 render as 第003-012章.
                    val chapters = if (row.from != null && row.to != null) {
                        "第${row.from.toString().padStart(3, '0')}-${row.to.toString().padStart(3, '0')}章"
                    } else "待定"
                    val relations = listOf("力量", "财富", "地位", "身份", "技术")
                        .mapNotNull { key -> row.fields[key]?.takeIf { it.isNotEmpty() }?.let { "$key $it" } }
                        .joinToString(" / ")
                    val node = row.fields["节点"]?.takeIf { it.isNotEmpty() }?.let { "｜节点 $it" } ?: ""
                    val opponent = row.fields["对手"]?.takeIf { it.isNotEmpty() }?.let { "｜对手 ${growthField(it, 20)}" } ?: ""
                    timeline += "- ${row.id.ifEmpty { "·" }} $chapters ${row.name}${node}${if (relations.isNotEmpty()) "｜$relations" else ""}$opponent"
                }
            }
            title.contains(Regex("^(防线|不可违背|硬规则)")) -> {
                val lines = sectionLines
                    .map { it.trim() }
                    .filter { it.contains(Regex("^[-*]\\s+")) }
                    .map { growthField(it.replaceFirst(Regex("^[-*]\\s+"), ""), 120) }
                    .filter { it.isNotEmpty() }
                guards += lines.take(10)
            }
            title.contains(Regex("^(财富|金钱|经济|社会地位|地位|身份|品阶|力量|修炼|境界|技术|科技|规则层级|推理|体系)")) -> {
                val stages = records.filter { it.id.isNotEmpty() }
                val metaFields = records
                    .filter { it.id.isEmpty() && it.name.isEmpty() && it.fields.isNotEmpty() }
                    .joinToString("；") { meta -> meta.fields.entries.joinToString("；") { "${it.key}：${it.value}" } }
                // A ladder needs stages with ids or a record holding only fields, which becomes
                // the parenthesised note.
                if (stages.isEmpty() && metaFields.isEmpty()) continue
                meaningful = true
                val label = when {
                    title.contains(Regex("^(财富|金钱|经济)")) -> "财富"
                    title.contains(Regex("^(社会地位|地位|身份|品阶)")) -> "地位"
                    else -> "力量"
                }
                // For "力量体系：灵修（A）" the letter code and the 力量体系： prefix are removed, giving lines
                // like 力量·灵修：A1 炼气 → A2 筑基.
                val system = growthField(
                    title.replaceFirst(Regex("[（(]\\s*[A-Za-z]{1,2}\\s*[）)]"), "")
                        .replaceFirst(Regex("^(力量体系|力量|修炼体系|修炼|财富|社会地位|地位|体系)\\s*[：:·\\s]*"), ""),
                    30,
                )
                val chain = stages.joinToString(" → ") { stage -> "${stage.id} ${stage.name.ifEmpty { "?" }}" }
                val note = metaFields.takeIf { it.isNotEmpty() }?.let {
                    "（${growthField(growthField(it, 200), 60)}）"
                } ?: ""
                ladders += "$label${if (system.isNotEmpty()) "·$system" else ""}：$chain$note"
            }
            title.contains(Regex("^(资源|角色|人物|人际|关系|金手指)")) -> {
                if (records.any { it.id.isNotEmpty() || it.name.isNotEmpty() }) meaningful = true
            }
        }
    }
    if (!meaningful) return null

    val lines = ladders +
        (if (timeline.isEmpty()) emptyList() else listOf("阶段总表：") + timeline) +
        (if (guards.isEmpty()) emptyList() else listOf("防线：") + guards.take(4).map { "- $it" })
    // Keep lines in order while the joined text stays within 1100 characters.
    val fitted = mutableListOf<String>()
    var length = 0
    for (line in lines) {
        // Each line counts one extra character for its newline; a line that would overflow is
        // skipped, yet later shorter lines can still fit.
        if (line.length + length + 1 <= 1100) {
            fitted += line
            length += line.length + 1
        }
    }
    return fitted.joinToString("\n")
}
