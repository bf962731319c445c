/*
 * Renders the inside of a workspace card as a row: a gradient icon tile, then a column with the
 * workspace name, an online status pill and a one-line subtitle. The pill and the subtitle both
 * come from the storageMode and online fields of the JSON in host. Because host.value is read
 * during composition, assigning a new object to host redraws the card. A null host shows the
 * local-hosting subtitle and an offline pill.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// 工作区卡片的内容（位于 Card 内）
@Composable
internal fun ColumnScope.LocalWorkspaceCard(
    wsName: String,
    host: MutableState<JSONObject?>
) {
    // The 14dp padding wraps the whole row, so the icon and the text share one inset.
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标区
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            MelvaNiaTheme.primary.copy(alpha = 0.85f),
                            MelvaNiaTheme.violet.copy(alpha = 0.85f)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.AutoStories,
                null,
                Modifier.size(24.dp),
                tint = Color.White
            )
        }

        Spacer(Modifier.width(14.dp))

        // Weight 1f gives this column the width left after the 46dp tile and the 14dp spacer,
        // which is what lets the subtitle's ellipsis take effect.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(wsName, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                
                // 云空间始终视为在线；本地托管则取决于电脑是否在线
                val isCloud = host.value?.optString("storageMode") == "cloud"
             // optBoolean yields false when the key is absent, and a null host gives null == true,
             // which is false. So {"storageMode":"local","online":true} shows online, while a null
             // host shows offline.
             val online = if (isCloud) true else host.value?.optBoolean("online") == true
                
                // Percent 50 rounds the ends fully into a pill, tinted emerald when online and
                // amber otherwise, at 15% alpha.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = (if (online) MelvaNiaTheme.emerald else MelvaNiaTheme.amber).copy(alpha = 0.15f)
                ) {
                    StatusPill(online = online, isCloud = isCloud)
                }
            }
            Spacer(Modifier.height(3.dp))
            // This repeats the isCloud test, so any value other than "cloud", including a null
            // host, selects the local-hosting text.
            val sub = if (host.value?.optString("storageMode") == "cloud")
                "云空间 · 协同读写与行级批注"
            else
                "本地电脑托管 · 协同读写与云端行级批注"
            Text(sub, fontSize = 11.5.sp, color = MelvaNiaTheme.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
