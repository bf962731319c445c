/*
 * Shows a quoted passage as a small, dimmed, monospace preview capped in both characters and
 * lines.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReaderQuotePreview(quotePreview: String) {
    // The text is cut to 200 characters before layout, and then four lines with an ellipsis limit
    // it again on screen, so a 500-character quote is first reduced to 200 characters.
    Text(modifier = Modifier.padding(10.dp), text = quotePreview.take(200), color = MelvaNiaTheme.textSecondary,
        fontSize = 11.5.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, fontFamily =
        	FontFamily.Monospace)
}
