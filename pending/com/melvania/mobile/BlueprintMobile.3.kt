package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun BlueprintFieldDialog(
    key: String,
    field: JSONObject,
    ready: Boolean,
    status: String,
    onDismiss: () -> Unit,
    onSave: (Any) -> Unit
) {
    val value = field.opt("value")
    // A non-object value yields an empty object, so every opt* lookup below returns its default
    // ("" or 0).
    val obj = value as? JSONObject ?: JSONObject()
    // Every piece of dialog state is re-seeded from the field whenever a different key is edited.
    var text by remember(key) {
        mutableStateOf(if (value is JSONArray) arrayLines(value) else value as? String ?: "")
    }
    var options by remember(key) { mutableStateOf(arrayLines(obj.optJSONArray("options"))) }
    // optInt falls back to 0 when "chosen" is absent, so the first option starts selected.
    var selected by remember(key) { mutableIntStateOf(obj.optInt("chosen")) }
    var reason by remember(key) { mutableStateOf(obj.optString("reason")) }
    // The fields a, b and c are shared by both object shapes. For "conflict" they hold
    // surface/middle/core, and otherwise loop/opening/expect.
    var a by remember(key) { mutableStateOf(obj.optString(if (key == "conflict") "surface" else "loop")) }
    var b by remember(key) { mutableStateOf(obj.optString(if (key == "conflict") "middle" else "opening")) }
    // Only in the non-conflict shape is c a list, so only there is it split back into an array on
    // save.
    var c by remember(key) {
        mutableStateOf(if (key == "conflict") obj.optString("core") else arrayLines(obj.optJSONArray("expect")))
    }
    // This throws NoSuchElementException if the key is missing from blueprintFields.
    val label = blueprintFields.first { it.first == key }.second
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // Splits multi-line input into a JSON array of non-blank lines.
            fun lineArray(s: String) = JSONArray(s.lines().map { it.trim() }.filter { it.isNotEmpty() })
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(label)
                when {
                    key == "conflict" -> {
                        OutlinedTextField(a, { a = it }, label = { Text("Surface") })
                        OutlinedTextField(b, { b = it }, label = { Text("Middle") })
                        OutlinedTextField(c, { c = it }, label = { Text("Core") })
                    }
                    value is JSONObject -> {
                        OutlinedTextField(options, { options = it }, label = { Text("Options") })
                        // Blank lines are skipped here, and lineArray drops the same lines on
                        // save, so a radio index always matches the position in the saved
                        // "options" array.
                        options.lines().filter { it.isNotBlank() }.forEachIndexed { index, option ->
                            Row {
                                RadioButton(selected == index, { selected = index })
                                Text(option)
                            }
                        }
                        OutlinedTextField(reason, { reason = it }, label = { Text("Reason") })
                        OutlinedTextField(a, { a = it }, label = { Text("Loop") })
                        OutlinedTextField(b, { b = it }, label = { Text("Opening") })
                        OutlinedTextField(c, { c = it }, label = { Text("Expect") })
                    }
                    else -> OutlinedTextField(text, { text = it }, label = { Text(label) })
                }
                // The status line takes no space until there is a message.
                if (status.isNotBlank()) Text(status)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    Button(
                        onClick = {
                            onSave(
                                when {
                                    // This is checked before the JSONObject case, so a conflict
                                    // value is always saved with surface/middle/core keys, never
                                    // with the options shape.
                                    key == "conflict" -> JSONObject()
                                        .put("surface", a)
                                        .put("middle", b)
                                        .put("core", c)
                                    value is JSONObject -> JSONObject()
                                        .put("options", lineArray(options))
                                        .put("chosen", selected)
                                        .put("reason", reason)
                                        .put("loop", a)
                                        .put("opening", b)
                                        .put("expect", lineArray(c))
                                    // An array value comes back as trimmed, non-blank lines, so
                                    // empty entries are lost.
                                    value is JSONArray -> lineArray(text)
                                    else -> text
                                }
                            )
                        },
                        enabled = ready
                    ) { Text("Save") }
                }
            }
        }
    }
}
