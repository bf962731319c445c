/*
 * Shows a padded panel with a bold heading, the current size as a whole number of sp, and a slider
 * that edits the caller's fontSize state. Each slider move writes the new value both to that state
 * and to Api.readerFontSizeSp.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.FontSizeContent(fontSize: MutableFloatState) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "正文大小",
                color = MelvaNiaTheme.textPrimary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold
            )
            // toInt truncates, but the slider snaps to whole numbers, so the label matches the
            // thumb; for example, 14f shows "14 sp".
            Text(
                text = "${fontSize.floatValue.toInt()} sp",
                color = MelvaNiaTheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // With the range 11 to 20 and 8 steps, the slider has 10 stops one sp apart: 11, 12, and
        // so on up to 20.
        Slider(
            value = fontSize.floatValue,
            onValueChange = remember {
                { value: Float ->
                    fontSize.floatValue = value
                    // Each change goes into Api.readerFontSizeSp as well as into the state that
                    // drives the label and the thumb.
                    Api.readerFontSizeSp = value
                }
            },
            valueRange = 11f..20f,
            steps = 8,
            colors = SliderDefaults.colors(
                thumbColor = MelvaNiaTheme.primary,
                activeTrackColor = MelvaNiaTheme.primary
            )
        )
    }
}
