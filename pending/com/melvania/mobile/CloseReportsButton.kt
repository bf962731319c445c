/*
 * Composable close button that hides the reports view by setting the shared showReports flag to
 * false, labelled in bold accent-colored text.
 */
package com.melvania.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class CloseReportsButton(
    private val showReports: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showReports.value = false }) {
            Text("关闭", color = MelvaNiaTheme.accent, fontWeight = FontWeight.Bold)
        }
    }
}
