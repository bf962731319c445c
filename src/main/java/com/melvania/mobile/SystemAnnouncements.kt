/*
 * Shows system announcements one at a time in a dialog. A coroutine tied to the activity lifecycle
 * fetches the list from Api on the IO dispatcher, ranks it by level and keeps it in Compose state.
 * The dialog shows the first announcement whose id is not in the seen set, which starts from
 * Api.seenAnnouncementIds(). Dismissing or confirming records the id through Api and in local
 * state, so recomposition moves on to the next unseen announcement.
 */
package com.melvania.mobile

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SystemAnnouncementHost() {
    val context = LocalContext.current
    // The cast requires the hosting context to be a ComponentActivity; any other context throws
    // ClassCastException.
    val lifecycle = (context as ComponentActivity).lifecycle
    var announcements by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var seenIds by remember { mutableStateOf(Api.seenAnnouncementIds()) }
    // Poll every minute while started; most severe announcements first.
    LaunchedEffect(lifecycle) {
        // The block is cancelled when the lifecycle drops below STARTED and restarted on return,
        // so polling pauses in the background and fetches again on resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                try {
                    val result = withContext(Dispatchers.IO) { Api.getAnnouncements() }
                    // The sort is stable, so announcements of equal level keep server order; a
                    // missing or unknown level ranks as 1, like info.
                    announcements = (0 until result.length()).map { result.getJSONObject(it) }
                        .sortedByDescending { when (it.optString("level")) { "critical" -> 3; "warning" -> 2; else -> 1 } }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation ends the loop; any other failure keeps the previous
                    // list until the next poll.
                    throw cancelled
                } catch (_: Exception) {
                }
                // The delay comes after the fetch, so the first fetch happens immediately.
                delay(60_000L)
            }
        }
    }
    // With ids [a, b] and a already seen, b is shown; if the list is empty or all ids are seen,
    // nothing is composed.
    val current = announcements.firstOrNull { it.optString("id") !in seenIds } ?: return
    // Both the dismiss request and the button use this, and the state change brings up the next
    // unseen entry.
    val markSeen = {
        val id = current.optString("id")
        Api.markAnnouncementSeen(id)
        seenIds = seenIds + id
    }
    val level = current.optString("level", "info")
    val levelColor = when (level) {
        "critical" -> MelvaNiaTheme.rose
        "warning" -> MelvaNiaTheme.amber
        else -> MelvaNiaTheme.cyan
    }
    // Long content scrolls inside the dialog body.
    AlertDialog(onDismissRequest = markSeen, confirmButton = { Button(onClick = markSeen, colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary)) { Text("我知道了", color = Color.White) } },
        title = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Box(Modifier.size(8.dp).clip(CircleShape).background(levelColor)); Text(current.optString("title", "系统公告"), fontWeight = FontWeight.Bold, fontSize = 15.sp) } },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(current.optString("content", ""), fontSize = 13.sp, lineHeight = 18.sp, color = MelvaNiaTheme.textPrimary) } },
        containerColor = MelvaNiaTheme.surfaceDark, titleContentColor = MelvaNiaTheme.textPrimary, textContentColor = MelvaNiaTheme.textSecondary)
}
