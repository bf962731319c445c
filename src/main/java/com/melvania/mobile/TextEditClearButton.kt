/*
 * Shows a text button labelled Clear that sets askUtf8 back to null when tapped.
 */
package com.melvania.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TextEditClearButton(askUtf8: MutableState<String?>) {
    TextButton(onClick = { askUtf8.value = null }) {
        Text("Clear")
    }
}
