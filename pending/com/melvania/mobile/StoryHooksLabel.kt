package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StoryHooksLabel(private val active: Boolean, private val label: String):
    Function2<Composer,Int,Unit> {
        override fun invoke(composer: Composer, changed: Int) {
            sourceInformation(composer, "C1470@65492L446:WritingModule.kt#6soytg")
            // Skipping looks only at the changed flags and the composer. Active and label are
            // fixed when this is built, so showing new values takes a new instance.
            if (changed and 0x3 == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(563058457, changed, -1, "com.melvania.mobile.StoryHooksScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WritingModule.kt:1470)")
                }
                // Only color and weight follow active; font size and padding stay the same for
                // both states.
                Text(text = label,
                    color = if (active) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
