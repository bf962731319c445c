/*
 * Renders one device entry as a horizontal row: a platform icon, the device name with badges for
 * this device and the host, a subtitle built from the platform label and last-seen time, and a
 * remove control. The row reads the raw device JSON and shares two pieces of state with its
 * caller. Tapping remove only stores the device in confirmTarget and does not delete anything
 * itself. When busyId holds this row's id, the button is replaced by in-progress text.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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

/**
 * isCurrent and isHost pick which badges appear and hide the remove control. The platform string
 * drives both the icon and the subtitle label, while d supplies the name and lastSeenAt.
 */
internal class DeviceRowContent(
        private val isCurrent: Boolean,
        private val isHost: Boolean,
        private val id: String,
        private val d: JSONObject,
        private val platform: String,
        private val busyId: MutableState<String?>,
        private val confirmTarget: MutableState<JSONObject?>
) {
    /**
     * Defining invoke lets callers render a built instance as if it were a composable function
     * call.
     */
    @Composable
    operator fun invoke() {
        Row(
                modifier =
                        Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon sits in a 38dp circle whose background is the primary colour at 12% alpha.
            Box(
                    modifier =
                            Modifier.size(38.dp)
                                    .clip(CircleShape)
                                    .background(MelvaNiaTheme.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
            ) {
                Icon(
                        imageVector = deviceIcon(platform),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MelvaNiaTheme.primary
                )
            }

            // weight(1f) gives the text column all leftover width, so long names ellipsize instead
            // of pushing the remove control out of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // If the JSON has no "name" key, the row shows the generic label "设备"
                    // (device).
                    Text(
                            text = d.optString("name", "设备"),
                            color = MelvaNiaTheme.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                    )
                    // The two badges are checked separately, so a row can show both if both flags
                    // are true.
                    if (isCurrent) {
                        Surface(
                                shape = RoundedCornerShape(50),
                                color = MelvaNiaTheme.primary.copy(alpha = 0.14f)
                        ) {
                            Text(
                                    text = "本机",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    color = MelvaNiaTheme.primary,
                                    fontSize = 10.sp
                            )
                        }
                    }
                    if (isHost) {
                        Surface(
                                shape = RoundedCornerShape(50),
                                color = MelvaNiaTheme.amber.copy(alpha = 0.16f)
                        ) {
                            Text(
                                    text = "主机",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    color = MelvaNiaTheme.amber,
                                    fontSize = 10.sp
                            )
                        }
                    }
                }

                // take(16) keeps the date and minutes of an ISO-style stamp: "YYYY-MM-DDTHH:MM:SS"
                // becomes "YYYY-MM-DD HH:MM". A missing or blank value becomes null, so it is left
                // out of the subtitle.
                val seen = d.optString("lastSeenAt", "").take(16).replace('T', ' ').takeIf { it.isNotBlank() }
                // listOfNotNull drops any null part before joining with " · ", so the separator
                // appears only when both parts exist.
                val subtitle = listOfNotNull(devicePlatformLabel(platform), seen?.let { "最近 $it" }).joinToString(" · ")
                Text(
                        text = subtitle,
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                )
            }

            // Only devices other than this one and the host can be removed.
            if (!isCurrent && !isHost) {
                // While busyId equals this id, the button is replaced by "移除中…" (removing), which
                // also blocks a second tap.
                if (busyId.value == id) {
                    Text(
                            text = "移除中…",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.5.sp
                    )
                } else {
                    // The whole device JSON is stored rather than just its id, so whoever handles
                    // confirmTarget can show details and act on them.
                    TextButton(onClick = { confirmTarget.value = d }) {
                        Text(text = "移除", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
