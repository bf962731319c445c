/*
 * Shows a horizontally scrolling row of symbol chips, and tapping a chip writes its symbol into
 * the shared editor value in place of the selection. Each tap replaces the whole TextFieldValue,
 * so an editor bound to the same state picks up both the new text and the new cursor.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TextEditSymbolRow(
    symbols: List<String>,
    value: MutableState<TextFieldValue>,
) {
    Row(
        modifier =
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each symbol gets its own chip, and an empty list renders an empty row.
        symbols.forEach { sym ->
            Surface(
                modifier =
                    Modifier.clickable {
                        // Replace the current selection with the symbol and put the cursor after it
                        val f = value.value
                        // Using min and max covers a selection dragged backwards, where start is
                        // after end; with no selection the two are equal and the symbol is simply
                        // inserted.
                        val sel = f.selection
                        val t = f.text
                        val newText =
                            t.replaceRange(sel.min, sel.max, sym)
                        // Example: for text "ab" with "b" selected (1 to 2) and the symbol "->",
                        // the new text is "a->" and the cursor goes to 1 + 2 = 3.
                        val c = sel.min + sym.length
                        value.value =
                            TextFieldValue(newText, TextRange(c))
                    },
                shape = RoundedCornerShape(6.dp),
                color = MelvaNiaTheme.surfaceCard,
                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
            ) {
                // Only the label is trimmed; the untrimmed symbol is what gets inserted, so any
                // surrounding spaces still reach the text.
                Text(
                    text = sym.trim(),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    color = MelvaNiaTheme.textPrimary,
                )
            }
        }
    }
}
