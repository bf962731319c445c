package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 「我的」Tab：账号资料、功能中心入口、设备 / 订阅 / 设置 / 助手，退出登录。 */
@Composable
fun ProfileScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val nickname = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val planName = remember { mutableStateOf("") }
    val profileLoaded = remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) { loadProfile(scope, nickname, email, planName, profileLoaded) }
    LaunchedEffect(Unit) { Realtime.events.collect(ProfileEntitlementCollector(scope, nickname, email, planName, profileLoaded)) }

    PageScaffold("我的", onBack = null) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GlassCard(pad = 0) {
                ProfileAvatarContent(nickname, email, profileLoaded)()
                if (planName.value.isNotEmpty()) {
                    Text(
                        "当前方案：${planName.value}", Modifier.padding(start = 16.dp, bottom = 14.dp).clickable { nav.go(Screen.Subscription) },
                        color = MelvaNiaTheme.primary, fontSize = 12.5.sp,
                    )
                }
            }
            GlassCard(pad = 0) { ProfileFeaturesContent(openFeatures = { nav.go(Screen.FeatureCenter) }) }
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FeatureTile(Icons.Default.Devices, Color(0xFFDBEAFE), Color(0xFF2563EB), "设备", "登录与密钥", { nav.go(Screen.Devices) })
                FeatureTile(Icons.Default.WorkspacePremium, Color(0xFFFEF3C7), Color(0xFFB45309), "订阅", "方案与兑换", { nav.go(Screen.Subscription) })
            }
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FeatureTile(Icons.Default.Settings, Color(0xFFE5E7EB), Color(0xFF374151), "设置", "外观与缓存", { nav.go(Screen.Settings) })
                FeatureTile(Icons.Default.SmartToy, Color(0xFFEDE9FE), Color(0xFF7C3AED), "助手", "云端助手", { nav.go(Screen.Assistant) })
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        runCatching { LogoutRemoteIo().run() }
                        nav.reset(Screen.Login)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("退出登录", color = MelvaNiaTheme.rose) }
        }
    }
}

/** 读账号资料填进四个 state；读不到时 profileLoaded = false，已有的昵称 / 邮箱不清掉。 */
internal fun loadProfile(
    scope: CoroutineScope,
    nickname: MutableState<String>,
    email: MutableState<String>,
    planName: MutableState<String>,
    profileLoaded: MutableState<Boolean?>,
) {
    scope.launch {
        try {
            val p = io { fetchProfileJson() }
            nickname.value = p.optString("nickname")
            email.value = p.optString("email")
            planName.value = p.optString("plan").let { if (it == "free") "免费版" else it.uppercase() }
            profileLoaded.value = true
        } catch (e: Exception) {
            profileLoaded.value = false
        }
    }
}

/** 功能格：色块图标 + 标题 + 一行说明，整格可点。 */
@Composable
fun RowScope.FeatureTile(icon: ImageVector, bg: Color, fg: Color, title: String, subtitle: String, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(MelvaNiaTheme.surfaceCard)
            .clickable(onClick = onClick).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(32.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(18.dp), tint = fg)
        }
        Text(title, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(subtitle, color = MelvaNiaTheme.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
