/*
 * Renders a dialog for choosing the writing materials a chapter uses: style and persona entries
 * filtered from the gene array, skills from their own list, and two on/off switches. Selections
 * live in Compose state seeded from the incoming JSON and keyed on that object, so passing a new
 * object resets them. Each pick goes through a capped toggle. Any selected id with no matching
 * available entry disables saving until it is cleaned out. Saving gives the caller a fresh JSON
 * object of ids and flags, and finishing an import runs refreshSkillItems in a coroutine with the
 * skill list and error states.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and blank entries are dropped, so a missing or empty id never
 * counts as a selection.
 */
private fun materialIds(array: JSONArray?) =
    if (array == null) emptyList() else (0 until array.length()).map(array::optString).filter(String::isNotBlank)

/**
 * Missing keys fall back to empty JSON, and mapNotNull skips array entries that are not objects,
 * so malformed input renders as empty sections instead of throwing.
 */
@Composable
fun ChapterMaterialOptionsDialog(data: JSONObject, ready: Boolean, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    val options = data.optJSONObject("materialOptions") ?: JSONObject()
    val genes = options.optJSONArray("genes") ?: JSONArray()
    val skills = options.optJSONArray("skills") ?: JSONArray()
    val geneItems = (0 until genes.length()).mapNotNull(genes::optJSONObject)
    // The skill list is state, unlike geneItems, because an import can replace it while the dialog
    // stays open; remember(data) rebuilds it from the JSON only when data changes.
    val skillList = remember(data) { mutableStateOf((0 until skills.length()).mapNotNull(skills::optJSONObject)) }
    val showSkillImport = remember { mutableStateOf(false) }
    val skillError = remember { mutableStateOf<String?>(null) }
    val styles = remember(data) { mutableStateOf(materialIds(options.optJSONArray("styles"))) }
    val personas = remember(data) { mutableStateOf(materialIds(options.optJSONArray("personas"))) }
    val selectedSkills = remember(data) { mutableStateOf(materialIds(options.optJSONArray("skillsSelected"))) }
    val autoSkills = remember(data) { mutableStateOf(options.optBoolean("autoSkills", true)) }
    val genreRules = remember(data) { mutableStateOf(options.optBoolean("genreRules", true)) }
    val stylesAvailable = geneItems.filter { it.optString("category") == "style" }
    val personasAvailable = geneItems.filter { it.optString("category") == "persona" }
    val validStyles = stylesAvailable.map { it.optString("id") }.toSet()
    val validPersonas = personasAvailable.map { it.optString("id") }.toSet()
    val validSkills = skillList.value.map { it.optString("id") }.toSet()
    // True if any saved selection names an id absent from what is offered now; it both shows the
    // warning block and disables the save button.
    val hasMissing = styles.value.any { it !in validStyles } || personas.value.any { it !in validPersonas } || selectedSkills.value.any { it !in validSkills }
    // Past the limit, the earliest selections are dropped.
    fun toggle(current: List<String>, id: String, limit: Int) = if (id in current) current - id else (current + id).takeLast(limit)
    ChapterSectionDialog("选择写作材料", onDismiss) {
        Text("选择会用于这本书的写作。达到上限后，新选项会替换最早选的项。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        if (hasMissing) {
            Text("部分已选材料不可用，请先移除。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
            // Filters each selection against the same valid sets used by hasMissing, so after one
            // click hasMissing becomes false and saving is enabled again.
            TextButton(onClick = {
                styles.value = styles.value.filter { it in validStyles }
                personas.value = personas.value.filter { it in validPersonas }
                selectedSkills.value = selectedSkills.value.filter { it in validSkills }
            }) { Text("清理失效选项") }
        }
        Text("文风 · 最多 2 项", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (stylesAvailable.isEmpty()) Text("暂无文风，可在素材工坊蒸馏。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        // A style is marked in its label when its tags array contains the failed-check tag.
        stylesAvailable.forEach { item ->
            val id = item.optString("id"); Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(id in styles.value, { styles.value = toggle(styles.value, id, 2) }); Text("${item.optString("title")} · ${item.optString("baseName")}${if ("未通过校验" in materialIds(item.optJSONArray("tags"))) " · 未通过校验" else ""}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
        }
        Text("人物声线 · 最多 6 项", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (personasAvailable.isEmpty()) Text("暂无人物声线，可在素材工坊研究角色。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        personasAvailable.forEach { item ->
            val id = item.optString("id"); Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(id in personas.value, { personas.value = toggle(personas.value, id, 6) }); Text("${item.optString("title")} · ${item.optString("baseName")}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
        }
        Text("技能 · 最多 5 项", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Importing is disabled while ready is false, the same flag that gates saving.
        TextButton(onClick = { showSkillImport.value = true }, enabled = ready) { Text("＋ 导入") }
        skillError.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
        if (skillList.value.isEmpty()) Text("暂无可用技能。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        skillList.value.forEach { item ->
            val id = item.optString("id"); Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(id in selectedSkills.value, { selectedSkills.value = toggle(selectedSkills.value, id, 5) }); Column(modifier = Modifier.weight(1f)) { Text(item.optString("name").assistantDisplayText(), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp); item.optString("description").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it.assistantDisplayText(), color = MelvaNiaTheme.textMuted, fontSize = 11.sp) } } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(autoSkills.value, { autoSkills.value = it }); Text("按步骤自动带上内置写作方法", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
        val genre = options.optString("genre")
        // The genre checkbox appears only when genreAvailable is true; otherwise a message is
        // shown, and it differs by whether the genre string is blank.
        if (options.optBoolean("genreAvailable")) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(genreRules.value, { genreRules.value = it }); Text("按《$genre》题材规范写", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
        else Text(if (genre.isBlank()) "尚未设置题材，可在编辑书籍时选择。" else "题材「$genre」暂无对应规范。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        Text("自动方法和题材规范开关保存在托管电脑上。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
        // The saved object holds the selected skill ids under "skills", not the skill objects,
        // plus both flags; it is built fresh rather than edited from data.
        Row(verticalAlignment = Alignment.Top) { TextButton(onClick = onDismiss) { Text("取消") }; Button(onClick = { onSave(JSONObject().put("styles", JSONArray(styles.value)).put("personas", JSONArray(personas.value)).put("skills", JSONArray(selectedSkills.value)).put("autoSkills", autoSkills.value).put("genreRules", genreRules.value)) }, enabled = ready && !hasMissing) { Text("保存") } }
    }
    // This dialog sits outside the section dialog, so it layers over it while open.
    if (showSkillImport.value) {
        SkillImportMobile(
            onClose = { showSkillImport.value = false },
            onImported = { scope.launch { refreshSkillItems(skillList, skillError) } },
        )
    }
}
