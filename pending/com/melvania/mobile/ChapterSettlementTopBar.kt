package com.melvania.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ChapterSettlementTopBar(
    private val onBack: () -> Unit,
    private val reload: (Boolean) -> Unit,
    private val wsName: String
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // statusBarsPadding keeps the bar's contents below the system status bar when drawn edge
        // to edge.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { backIcon() }
            // Weight 1 gives the title column whatever width the two icon buttons leave.
            Column(Modifier.weight(1f)) {
                Text("章节结算", color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // One ellipsized line keeps a long name from growing the bar's height.
                Text("《$wsName》", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The reload button always passes true.
            IconButton(onClick = { reload(true) }) { reloadIcon() }
        }
    }
}
