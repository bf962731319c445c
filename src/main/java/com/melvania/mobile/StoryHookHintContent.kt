/*
 * Shows a centered hint card for story hooks: a lightbulb icon, a headline, a smaller secondary
 * line and a pill-shaped button. The class holds only a shared MutableState<Boolean>, and the
 * button's click sets it to true so that whoever owns that state can show the record sheet.
 * Nothing here sets the flag back to false, so closing the sheet is up to the owner of the state.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The flag is passed in rather than remembered here, so it survives recomposition of this content
 * and is read by the caller that owns it.
 */
internal class StoryHookHintContent(
    private val showRecordSheetState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier            = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(
                imageVector        = Icons.Filled.Lightbulb,
                contentDescription = null,
                modifier           = Modifier.size(44.dp),
                tint               = MelvaNiaTheme.amber,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text       = "想到一个以后要用上的伏笔就记一条",
                color     = MelvaNiaTheme.textPrimary,
                fontSize  = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text      = "避免写到后面遗忘前面埋下的线索与承诺",
                color     = MelvaNiaTheme.textSecondary,
                fontSize  = 12.sp,
            )
            // This wider gap sets the button apart from the two text lines above it.
            Spacer(Modifier.height(16.dp))
            Button(
                onClick  = { showRecordSheetState.value = true },
                shape    = RoundedCornerShape(50),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = MelvaNiaTheme.primaryIndigo,
                ),
            ) { Text("去记录") }
        }
    }

}
