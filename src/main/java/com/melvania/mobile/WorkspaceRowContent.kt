/*
 * Renders one workspace list row from a JSON object. Tapping the top line passes the workspace's
 * "id" and "name" to openWorkspace; that line shows a status dot, the name and a one-line status
 * summary. Only when a host is bound does a second button appear, which writes the same id/name
 * pair into the caller-owned managing state. The hasHost and online flags decide both the dot
 * color and the subtitle text.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Workspace list row. */
@Composable
internal fun WorkspaceRowContent(
    w: JSONObject,
    hasHost: Boolean,
    online: Boolean,
    openWorkspace: (String, String) -> Unit,
    managing: MutableState<Pair<String, String>?>,
) {
    Column {
        // The whole row is clickable. optString returns an empty string instead of throwing when
        // "id" or "name" is missing, so openWorkspace may receive empty values.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { openWorkspace(w.optString("id"), w.optString("name")) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The status dot has three cases. hasHost is tested first, so a row without a host
            // gets the muted color even when online is true.
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            !hasHost -> MelvaNiaTheme.textMuted
                            online -> MelvaNiaTheme.emerald
                            else -> MelvaNiaTheme.rose
                        },
                    ),
            )
            // weight(1f) gives the text column the leftover width, so long names ellipsize and the
            // arrow stays at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    w.optString("name"),
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val hostName = optNullableString(w, "hostDeviceName")
                // This uses the same order as the dot: no host gives a fixed label. Otherwise the
                // text is an online or offline prefix, the host name (or a generic fallback when
                // it is null) and nodeCount, which defaults to 0. For example, online with no
                // hostDeviceName and nodeCount 5 gives "在线 · 托管电脑 · 5 个文件".
                val sub = when {
                    !hasHost -> "未绑定托管电脑"
                    online -> "在线 · ${hostName ?: "托管电脑"} · ${w.optInt("nodeCount", 0)} 个文件"
                    else -> "离线 · ${hostName ?: "托管电脑"} · ${w.optInt("nodeCount", 0)} 个文件"
                }
                // Amber is used only when a host is bound but offline; every other case is muted.
                Text(
                    sub,
                    color = if (hasHost && !online) MelvaNiaTheme.amber else MelvaNiaTheme.textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The arrow is decorative, with a null contentDescription, so accessibility services
            // skip it.
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                tint = MelvaNiaTheme.textMuted,
                modifier = Modifier.size(14.dp),
            )
        }
        // Without a host the button is not composed at all. Tapping it sets managing to the (id,
        // name) pair, which recomposes whatever reads that state.
        if (hasHost) {
            TextButton(
                onClick = { managing.value = w.optString("id") to w.optString("name") },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Icon(
                    Icons.Default.Notifications,
                    contentDescription = null,
                    tint = MelvaNiaTheme.textMuted,
                    modifier = Modifier.size(12.dp),
                )
                // This is a fixed gap between the bell icon and the button label.
                Spacer(Modifier.width(4.dp))
                Text("管理目录订阅", color = MelvaNiaTheme.textMuted, fontSize = 10.sp)
            }
        }
    }
}
