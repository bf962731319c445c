/*
 * Renders one token row: a key icon tile, the token name, a masked key prefix, a status dot and
 * label, and a revoke button shown only for active tokens. All visible content comes from `info`;
 * the other state holders are never read here and are only handed to `revokeToken`, so it can
 * refresh the token and prompt lists, loading flags, errors and toast. Clicking revoke does not
 * revoke straight away: it stores a prompt and callback in `confirmAction`, and the revoke runs
 * only if that callback is later invoked.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AssistantCenterCardContent(
  info: TokenInfo,
  scope: CoroutineScope,
  toastMsg: MutableState<String?>,
  tokensLoading: MutableState<Boolean>,
  promptsLoading: MutableState<Boolean>,
  tokens: MutableState<List<TokenInfo>>,
  tokensError: MutableState<String?>,
  prompts: MutableState<List<PromptInfo>>,
  promptsError: MutableState<String?>,
  confirmAction: MutableState<Pair<String, () -> Unit>?>,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(MelvaNiaTheme.surfaceCard),
      contentAlignment = Alignment.Center,
    ) {
      // The tint, the dot colour and the label all branch on `info.active`, so the three status
      // cues always agree.
      Icon(
        Icons.Filled.VpnKey,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = if (info.active) MelvaNiaTheme.emerald else MelvaNiaTheme.textMuted,
      )
    }
    Spacer(Modifier.width(12.dp))
    // `weight(1f)` lets the text column fill the leftover width, which pushes the optional button
    // to the row's right edge.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        info.name,
        color = MelvaNiaTheme.textPrimary,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Bold,
      )
      Spacer(Modifier.height(2.dp))
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // The mask is always eight bullets after the prefix, so it says nothing about the real key
        // length.
        Text(
          "${info.prefix}••••••••",
          color = MelvaNiaTheme.textSecondary,
          fontSize = 11.5.sp,
          fontFamily = FontFamily.Monospace,
        )
        Box(
          modifier = Modifier
            .size(5.dp)
            .clip(CircleShape)
            .background(if (info.active) MelvaNiaTheme.emerald else MelvaNiaTheme.textMuted),
        )
        Text(
          if (info.active) "有效" else "已撤销",
          color = if (info.active) MelvaNiaTheme.emerald else MelvaNiaTheme.textMuted,
          fontSize = 11.sp,
        )
      }
    }
    // Revoked tokens get no button, so a token cannot be revoked twice from this row.
    if (info.active) {
      TextButton(
        onClick = {
          // Ask for confirmation before revoking; the revoke itself runs in the coroutine scope
          confirmAction.value = "撤销 AppKey「${info.name}」？使用它的云端助手会立刻无法访问。" to {
            // Each call of the stored lambda launches a new coroutine, and the same scope is
            // passed on so `revokeToken` can start further work.
            scope.launch {
              revokeToken(
                info, toastMsg, scope,
                tokensLoading, promptsLoading,
                tokens, tokensError,
                prompts, promptsError,
              )
            }
          }
        },
      ) {
        Text("撤销", fontSize = 12.sp, fontWeight = FontWeight.Bold)
      }
    }
  }
}
