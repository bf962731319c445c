/*
 * Renders one book row: a cover, the title in Chinese book-title brackets, and a line naming the
 * workspace and, when known, its host device. The current book stands out with the primary colour,
 * a bold title and a trailing check icon.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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

@Composable
internal fun WritingTabBookRow(bTitle: String, b: JSONObject, isCur: Boolean) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The cover also takes the workspace name and id.
        BookCover(
            bTitle,
            b.optString("name"),
            Modifier.size(width = 38.dp, height = 50.dp),
            b.optString("id")
        )
        // weight(1f) gives the text column the remaining width, so long texts ellipsize before the
        // check icon.
        Column(Modifier.weight(1f)) {
            Text(
                "《$bTitle》",
                color = if (isCur) MelvaNiaTheme.primary else MelvaNiaTheme.textPrimary,
                fontSize = 14.sp,
                fontWeight = if (isCur) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            val host = optNullableString(b, "hostDeviceName")
            // When host is null the host suffix is dropped, leaving only the workspace part.
            Text(
                "空间「${b.optString("name")}」${host?.let { " · 托管在「$it」" } ?: ""}",
                color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Other rows draw no icon and keep no space for it.
        if (isCur) Icon(
            Icons.Filled.Check,
            null,
            tint = MelvaNiaTheme.primary,
            modifier = Modifier.size(18.dp)
        )
    }
}
