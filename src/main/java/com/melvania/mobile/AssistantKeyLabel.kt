/*
 * Shows an assistant key as small emerald monospace text with padding, meant to be placed inside
 * other composables.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The key is fixed when the object is built, and Content only displays it without holding any
 * state.
 */
class AssistantKeyLabel(private val key: String) {
    @Composable
    fun Content() {
        Text(
            key,
            modifier = Modifier.padding(10.dp),
            color = MelvaNiaTheme.emerald,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
