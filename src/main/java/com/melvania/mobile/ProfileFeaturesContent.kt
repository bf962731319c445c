/*
 * Lays out a feature section: a tappable header row above a row of three feature tiles. The header
 * and all three tiles call the same openFeatures callback, so every tap leads to one action chosen
 * by the caller.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfileFeaturesContent(openFeatures: () -> Unit) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // The whole row is the tap target, not only the arrow; SpaceBetween keeps the title at the
        // start and the arrow at the end.
        Row(Modifier.fillMaxWidth().clickable(onClick = openFeatures), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("功能中心", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(15.dp), tint = MelvaNiaTheme.textMuted)
        }
        // IntrinsicSize.Min sets the row height to its tallest tile's minimum intrinsic height,
        // giving the tiles a bounded height even when one label wraps.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each tile takes an icon, two fixed colors and two labels, in that order.
            FeatureTile(Icons.Default.GridView, Color(0xFFE0E7FF), Color(0xFF4F46E5), "工作台", "创作数据概览", openFeatures)
            FeatureTile(Icons.Default.SmartToy, Color(0xFFEDE9FE), Color(0xFF7C3AED), "助手任务", "智能创作助手", openFeatures)
            FeatureTile(Icons.Default.RateReview, Color(0xFFCFFAFE), Color(0xFF0891B2), "修改提案", "AI 辅助同步", openFeatures)
        }
    }
}
