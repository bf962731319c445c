/*
 * Renders an editable form for a RadarInput held in a MutableState owned by the caller. Every edit
 * goes through topicRadarChangeInput together with the inputTouched flag. Each handler copies the
 * current input.value with exactly one field replaced, so the other fields keep their current
 * values. Text fields cut their text to a per-field length before the copy, a chip row picks the
 * candidate count, and a checkbox sets allowWeb.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TopicRadarInputContent(
    input: MutableState<RadarInput>,
    inputTouched: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // take(20) keeps only the first 20 characters, so pasting 25 characters stores the first
        // 20 and silently drops the rest. Each field below applies its own limit the same way.
        OutlinedTextField(input.value.platform, { topicRadarChangeInput(input, inputTouched, input.value.copy(platform = it.take(20))) }, modifier = Modifier.fillMaxWidth(), label = { Text("平台") }, singleLine = true)
        OutlinedTextField(input.value.channel, { topicRadarChangeInput(input, inputTouched, input.value.copy(channel = it.take(8))) }, modifier = Modifier.fillMaxWidth(), label = { Text("频道") }, singleLine = true)
        OutlinedTextField(input.value.genres, { topicRadarChangeInput(input, inputTouched, input.value.copy(genres = it.take(120))) }, modifier = Modifier.fillMaxWidth(), label = { Text("题材偏好") }, singleLine = true, shape = RoundedCornerShape(10.dp))
        OutlinedTextField(input.value.readers, { topicRadarChangeInput(input, inputTouched, input.value.copy(readers = it.take(80))) }, modifier = Modifier.fillMaxWidth(), label = { Text("目标读者") }, singleLine = true, shape = RoundedCornerShape(10.dp))
        OutlinedTextField(input.value.length, { topicRadarChangeInput(input, inputTouched, input.value.copy(length = it.take(120))) }, modifier = Modifier.fillMaxWidth(), label = { Text("篇幅") }, singleLine = true)
        OutlinedTextField(input.value.avoid, { topicRadarChangeInput(input, inputTouched, input.value.copy(avoid = it.take(120))) }, modifier = Modifier.fillMaxWidth(), label = { Text("避开的方向") }, singleLine = true, shape = RoundedCornerShape(10.dp))
        // Unlike the single-line fields above, ideas and material are multi-line, shown 2 to 4 and
        // 3 to 6 lines tall. The material limit of 12000 is far larger than any other field's.
        OutlinedTextField(input.value.ideas, { topicRadarChangeInput(input, inputTouched, input.value.copy(ideas = it.take(300))) }, modifier = Modifier.fillMaxWidth(), label = { Text("已有想法") }, maxLines = 4, minLines = 2, shape = RoundedCornerShape(10.dp))
        OutlinedTextField(input.value.material, { topicRadarChangeInput(input, inputTouched, input.value.copy(material = it.take(12000))) }, modifier = Modifier.fillMaxWidth(), label = { Text("参考素材") }, maxLines = 6, minLines = 3, shape = RoundedCornerShape(10.dp))
        // The row scrolls horizontally so the label and all six chips stay reachable on narrow
        // screens.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("候选数量", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
            (3..8).forEach { n ->
                val on = input.value.count == n
                // A chip is highlighted only when count equals its number, so a count outside 3..8
                // leaves every chip unhighlighted until one is tapped. Tapping the already
                // selected chip still passes an unchanged copy.
                Surface(Modifier.clickable { topicRadarChangeInput(input, inputTouched, input.value.copy(count = n)) }, shape = RoundedCornerShape(50), color = if (on) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard) {
                    Text("$n", Modifier.padding(horizontal = 10.dp, vertical = 2.dp), color = if (on) Color.White else MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The new checked state goes straight into allowWeb, and no other field changes.
            Checkbox(checked = input.value.allowWeb, onCheckedChange = { topicRadarChangeInput(input, inputTouched, input.value.copy(allowWeb = it)) })
            Column {
                Text("允许助手联网检索", color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp)
                // This hint is display text only, since the form itself records nothing beyond
                // allowWeb.
                Text("没有联网工具时会如实标注，不会编造来源", color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp)
            }
        }
    }
}
