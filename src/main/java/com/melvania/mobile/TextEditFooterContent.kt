/*
 * Draws the status footer of a text editor as one row: line and character counts, an annotations
 * button, an assistant menu shown only when a chapter number is set, and the file extension. State
 * comes from the caller's MutableState holders, so reading them here triggers recomposition. The
 * buttons only set flags that the caller and TextEditDropdownContent act on.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.substringAfterLast

/**
 * lineCount, path and dirty are plain values, so they refresh only when the caller builds a new
 * instance; the MutableState fields update on their own.
 */
internal class TextEditFooterContent(
    private val showAnnotations: MutableState<Boolean>,
    private val path: String,
    private val lineCount: Int,
    private val value: MutableState<TextFieldValue>,
    private val saving: MutableState<Boolean>,
    private val assistantChapter: MutableState<Int?>,
    private val dirty: Boolean,
    private val assistantMenu: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val assistantAction: MutableState<String>
) {
    @Composable
    operator fun invoke() {

        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "$lineCount 行",
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text("·", color = MelvaNiaTheme.textMuted)
                // Uses the String length of the live text (UTF-16 code units), so the count
                // changes on every edit.
                Text(
                    "${value.value.text.length} 字符",
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 11.sp
                )
            }
            // Only sets showAnnotations; it is disabled while saving is true.
            TextButton(
                onClick = { showAnnotations.value = true },
                enabled = !saving.value,
                content = { Text("批注") }
            )
            // The chapter number gates whether the assistant appears, but its value is not read
            // here.
            assistantChapter.value?.let {
                Box(contentAlignment = Alignment.TopStart) {
                    // With unsaved edits the tap shows a snackbar asking to save the text first,
                    // instead of opening the menu.
                    TextButton(
                        onClick = {
                            if (dirty) Snack.show("请先保存正文，再交给助手")
                            else assistantMenu.value = true
                        },
                        enabled = !loading.value && !saving.value,
                        content = { Text("助手") }
                    )
                    // Visibility follows assistantMenu, and dismissing the menu resets it to
                    // false.
                    DropdownMenu(
                        expanded = assistantMenu.value,
                        onDismissRequest = { assistantMenu.value = false },
                        content = {
                            TextEditDropdownContent(
                                assistantMenu = assistantMenu,
                                assistantAction = assistantAction
                            )()
                        }
                    )
                }
            }
            // Upper-cases the text after the last dot, falling back to "txt": "book/ch3.md" gives
            // "MD" and "README" gives "TXT".
            Text(
                path.substringAfterLast('.', "txt").uppercase(),
                color = MelvaNiaTheme.primaryLight,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
