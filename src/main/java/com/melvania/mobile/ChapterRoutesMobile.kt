/*
 * Renders a dialog for choosing, per stage, which provider/model pair handles it, in either the
 * book scope or the global scope, using a JSON snapshot. Picks are not stored here: each one goes
 * to onSet with the stage key, the active scope and the chosen option, so the caller must save it
 * and pass in new data before the button label changes.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * ready only enables or disables the per-stage buttons; the scope chips stay usable while it is
 * false.
 */
@Composable
fun ChapterRoutesDialog(
    data: JSONObject?,
    ready: Boolean,
    onDismiss: () -> Unit,
    onSet: (stage: String, scope: String, route: JSONObject) -> Unit
) {
    // Route scope being edited: "book" or "global"
    var scope by remember { mutableStateOf("book") }
    // Key of the stage whose menu is open, or null
    var expanded by remember { mutableStateOf<String?>(null) }
    ChapterSectionDialog("助手分工", onDismiss) {
        // With no snapshot there is nothing to list, so the body shows only a notice and returns
        // early from the dialog content lambda.
        if (data == null) {
            Text("请刷新工作台，读取托管电脑的助手分工。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            return@ChapterSectionDialog
        }
        Text("本书优先于全局；未指定时沿用电脑端的推荐或默认助手。提交任务前仍可更换。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(scope == "book", { scope = "book" }, { Text("本书") })
            FilterChip(scope == "global", { scope = "global" }, { Text("全局") })
        }
        val stages = data.optJSONArray("stages")
        val available = data.optJSONArray("available")
        // A scope missing from data becomes an empty object, so every stage then shows the default
        // label.
        val scopeRoutes = data.optJSONObject(scope) ?: JSONObject()
        for (index in 0 until (stages?.length() ?: 0)) {
            val stage = stages?.optJSONObject(index) ?: continue
            val key = stage.optString("key")
            val current = scopeRoutes.optJSONObject(key)
            // Routes are matched on a "providerId/modelId" string; for example providerId "a" with
            // modelId "b" gives "a/b". A stage with no route in this scope gets null.
            val currentId = current?.let { "${it.optString("providerId")}/${it.optString("modelId")}" }
            // Rebuilt for each stage, and null entries in available are dropped.
            val options = (0 until (available?.length() ?: 0)).mapNotNull { available?.optJSONObject(it) }
            val currentOption = options.firstOrNull { "${it.optString("providerId")}/${it.optString("modelId")}" == currentId }
            Text(stage.optString("label"), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
            Text(assistantDisplayText(stage.optString("hint")), color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            Box(modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = { expanded = key }, modifier = Modifier.fillMaxWidth(), enabled = ready) {
                    // The first two branches give the same string, so a stored route that is not
                    // in the available list still shows its id; only a missing route shows the
                    // default label.
                    val label = when {
                        currentOption != null -> "${currentOption.optString("providerId")}/${currentOption.optString("modelId")}"
                        currentId != null -> currentId
                        else -> "默认"
                    }
                    Text(label, maxLines = 1)
                }
                // A menu opens only when expanded equals its stage key, so two stages sharing a
                // key would open together.
                DropdownMenu(expanded = expanded == key, onDismissRequest = { expanded = null }) {
                    options.forEach { option ->
                        val optionId = "${option.optString("providerId")}/${option.optString("modelId")}"
                        // Choosing an item closes the menu first, then passes the option object as
                        // read from available.
                        DropdownMenuItem(
                            text = { Text(optionId) },
                            onClick = {
                                expanded = null
                                onSet(key, scope, option)
                            }
                        )
                    }
                }
            }
        }
    }
}
