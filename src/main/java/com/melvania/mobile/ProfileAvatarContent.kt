/*
 * Draws the profile header row: a circular gradient badge with one initial, and beside it the
 * nickname (or a status line) above an optional email. It only reads the three MutableState
 * holders passed in, and reading them during composition makes the row recompose when they change.
 * profileLoaded acts as three states: null, false and true.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 我的页顶部的「头像+昵称+邮箱」行。
 */
class ProfileAvatarContent(
    private val nickname: MutableState<String>,
    private val email: MutableState<String>,
    private val profileLoaded: MutableState<Boolean?>,
) {
    /**
     * As an operator, invoke lets callers render an instance as content().
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip comes before the background, so the gradient fills only the 52dp circle.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(MelvaNiaTheme.gradientPrimary),
                contentAlignment = Alignment.Center
            ) {
                // 头像取昵称首字，其次邮箱首字，都没有时显示「我」
                val initial = nickname.value.take(1).uppercase()
                    .ifEmpty { email.value.take(1).uppercase().ifEmpty { "我" } }
                // For example, nickname "alice" gives "A". An empty nickname with email "bob@x"
                // gives "B". With both empty, each take(1) yields "" and the ifEmpty chain falls
                // through to "我".
                Text(initial, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // weight(1f) gives the text column the width left after the badge and gap, so long
            // text ellipsizes.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // 资料读取中 / 读不到资料时如实提示，不显示「未设置昵称」
                Text(
                    if (nickname.value.isNotEmpty()) nickname.value
                    else when (profileLoaded.value) {
                        // Any non-empty nickname wins over the load state.
                        null -> "读取中…"
                        // Here else can only be true.
                        false -> "读不到账号资料"
                        else -> "未设置昵称"
                    },
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // An empty email adds no second line.
                if (email.value.isNotEmpty()) {
                    Text(email.value, color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
