/*
 * Draws one row describing a book: a cover, the bracketed title, a line saying where the book is
 * kept, and a trailing forward arrow. The class is itself the composable lambda, so an instance
 * can go wherever a @Composable () -> Unit slot is expected. The name, JSON record and optional
 * host are fixed when it is built.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class AddBookRowContent(
    private val wName: String,
    private val w: JSONObject,
    private val host: String?
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The name serves as both the title and the cover token, so the cover depends only on
            // the name.
            BookCover(
                title = wName,
                coverToken = wName,
                modifier = Modifier.size(38.dp, 50.dp)
            )
            // Weight 1f takes all width left after the cover and arrow, so long lines ellipsize
            // instead of pushing the arrow out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "《$wName》",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Cloud storage wins over a host: storageMode "cloud" with host "PC" still shows
                // the cloud label. A missing key gives an empty string from optString and falls
                // through to the host check.
                val where = when {
                    w.optString("storageMode") == "cloud" -> "云空间"
                    host != null -> "托管在「$host」"
                    else -> "还没绑定托管电脑"
                }
                Text(
                    where,
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                Modifier.size(16.dp),
                tint = MelvaNiaTheme.textMuted
            )
        }
    }
}
