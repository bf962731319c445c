/*
 * Renders the editable body of one row card: a numbered header with a delete button, chapter and
 * type fields, a three-level chip selector and a note field. Every edit stores a new copy of the
 * row back into the shared snapshot list at the given index, so the list holds the state and
 * recomposition shows the change. While saving is true, every control is disabled.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The index must be the row's current position in rows, because every handler writes or removes at
 * that index.
 */
@Composable
internal fun ColumnScope.ThrillRowCardContent(
    row: EditableThrill,
    index: Int,
    rows: SnapshotStateList<EditableThrill>,
    saving: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Untouched sample rows are tagged as examples
            Text(
                "爽点 ${index + 1}" + if (row.example && !row.changed()) " · 示例" else "",
                fontWeight = FontWeight.Bold
            )
            // Removing at index shifts every later row down by one, so those cards recompose with
            // new numbers; deleting the second of three rows makes the third show number 2.
            IconButton(
                onClick = {
                    rows.removeAt(index)
                },
                enabled = !saving.value
            ) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Replacing the whole element, rather than mutating the row, is what the snapshot list
            // observes. The number keyboard only changes the input hint, so chapter stays a free
            // string.
            OutlinedTextField(
                value = row.chapter,
                onValueChange = {
                    rows[index] = row.copy(chapter = it)
                },
                modifier = Modifier.weight(1f),
                enabled = !saving.value,
                label = { Text("章") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            OutlinedTextField(
                value = row.kind,
                onValueChange = {
                    rows[index] = row.copy(kind = it)
                },
                modifier = Modifier.weight(1f),
                enabled = !saving.value,
                label = { Text("类型") },
                placeholder = { Text("玩法") },
                singleLine = true
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chips act as a single choice: a click sets level to that string, and only the
            // chip equal to row.level shows as selected, so any other value selects none.
            listOf("小", "中", "大").forEach { level ->
                FilterChip(
                    selected = row.level == level,
                    onClick = {
                        rows[index] = row.copy(level = level)
                    },
                    label = { Text(level) },
                    enabled = !saving.value
                )
            }
        }
        // Like the fields above, the note keeps its text on one line.
        OutlinedTextField(
            value = row.note,
            onValueChange = {
                rows[index] = row.copy(note = it)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving.value,
            label = { Text("说明") },
            singleLine = true
        )
    }
}
