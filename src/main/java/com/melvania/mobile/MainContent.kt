/*
 * Hosts the app's root interface: a back stack of Screen values, the theme, a snackbar and the
 * page for the top screen. MainContent creates one Nav over a SaveableStateHolder and picks Login
 * or Home as the start screen from the login and session state. It resets to Login when the
 * session expires, and opens a notification's target once the user is past Login. Realtime
 * collectors run only while the current screen is not Login. Route then renders the top screen
 * under that entry's saveable key.
 */
package com.melvania.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch

/**
 * 页面栈：go 压栈，back 出栈，reset 换成一个新的根（切 Tab、登录、退登）。
 * 栈上每页的 rememberSaveable 存在 states 里它的键下，回到它时原样恢复；出栈、换根时丢掉。
 */
class Nav(start: Screen, val states: SaveableStateHolder) {
    /**
     * Only reset empties the list, and it adds the root inside the same snapshot, so current can
     * call last() without an empty check.
     */
    private val stack = mutableStateListOf(start)
    val current: Screen get() = stack.last()
    /** 当前页的键：栈中位置加页面。 */
    val key: String get() = keyOf(stack.lastIndex)
    val canGoBack: Boolean get() = stack.size > 1
    /**
     * A screen equal to the top is not pushed again, so a double tap leaves one entry. An equal
     * screen deeper in the stack is still pushed.
     */
    fun go(screen: Screen) { if (screen != current) stack.add(screen) }
    /**
     * The saved state is removed before the pop because key is built from the last index. Popping
     * first would discard the state of the page underneath instead.
     */
    fun back() { if (canGoBack) { states.removeState(key); stack.removeAt(stack.lastIndex) } }
    // 一次性换根：从别的线程调用时，界面也不会读到清空后、加入前的空栈。
    fun reset(root: Screen) { Snapshot.withMutableSnapshot { stack.indices.forEach { states.removeState(keyOf(it)) }; stack.clear(); stack.add(root) } }
    /**
     * The index is part of the key, so the same screen at depth 1 and depth 3 keeps separate saved
     * state.
     */
    private fun keyOf(i: Int) = "$i ${stack[i]}"
}

/** 通知点开后的目标页（MobileNotifications 的 target）。 */
fun notificationScreen(target: String): Screen? = when {
    // For example, "annotation:abc" opens AnnotationDetail("abc"). Any target that no branch
    // matches returns null.
    target.startsWith("annotation:") -> Screen.AnnotationDetail(target.removePrefix("annotation:"))
    target == "annotations" -> Screen.Home(1)
    target == "usage" -> Screen.Home(0)
    else -> null
}

@Composable
fun MainContent(scheme: ColorScheme, activity: MainActivity) {
    MaterialTheme(colorScheme = scheme) {
        val states = rememberSaveableStateHolder()
        val nav = remember {
            // Built once per composition, so later login changes move the stack only through
            // reset.
            Nav(if (Api.isLoggedIn() && !Api.sessionExpired.value) Screen.Home() else Screen.Login, states)
        }
        // 刷新令牌失败（会话过期）→ 回登录页。
        val expired by Api.sessionExpired.collectAsState()
        LaunchedEffect(expired) {
            // The check skips the reset and the message when the user is already on Login, for
            // example when the flag is already true at start.
            if (expired && nav.current != Screen.Login) {
                nav.reset(Screen.Login)
                Snack.show("登录已过期，请重新登录", true)
            }
        }
        // 从通知点进来：登录后打开它指向的页面。
        val target = activity.notificationTarget
        // Keying on whether the user is on Login reruns this after login, so a target that arrived
        // during login is opened then.
        LaunchedEffect(target, nav.current == Screen.Login) {
            if (target != null && nav.current != Screen.Login) {
                notificationScreen(target)?.let(nav::go)
                // Cleared even when notificationScreen returned null, so an unknown target is not
                // retried.
                activity.notificationTarget = null
            }
        }
        // Disabled at the root, so system back is left to the default handling there.
        BackHandler(enabled = nav.canGoBack) { nav.back() }
        // 登录后：实时事件在前台弹提示、在后台发系统通知；退出登录时断开实时连接。
        if (nav.current != Screen.Login) {
            // Remembered inside the logged-in branch, so the set is discarded when the stack
            // resets to Login.
            val seen = remember { HashSet<String>() }
            LaunchedEffect(Unit) { Realtime.events.collect(RealtimeEventCollector(seen, activity.lifecycle, activity)) }
            // Each rescan runs in its own child coroutine, and runCatching keeps a failing rescan
            // from ending this collector.
            LaunchedEffect(Unit) { Realtime.events.collect { e -> if (e is RealtimeEvent.SyncChanged) launch { runCatching { ChapterInference.rescanChanged(e.workspaceId) } } } }
            // Its dispose runs when this branch leaves composition, for example when the session
            // expires and the stack resets to Login.
            DisposableEffect(Unit) { StopRealtimeOnDispose() }
        }

        val snackHost = remember { SnackbarHostState() }
        // Written by the snack collector and read by the snackbar colors below, so each message
        // gets the colors of its own severity.
        val snackIsError = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { Snack.events.collect(SnackMessageCollector(snackHost, snackIsError)) }

        Box(Modifier.fillMaxSize().background(MelvaNiaTheme.bgDark)) {
            AppWallpaper()
            Scaffold(
                containerColor = Color.Transparent,
                snackbarHost = {
                    SnackbarHost(snackHost) {
                        Snackbar(it, containerColor = if (snackIsError.value) MelvaNiaTheme.rose else MelvaNiaTheme.surfaceCard,
                            contentColor = if (snackIsError.value) Color.White else MelvaNiaTheme.textPrimary)
                    }
                },
                bottomBar = { NavTabBar(nav) },
            ) { pad ->
                Box(Modifier.fillMaxSize().padding(pad)) { Route(nav) }
            }
            // Placed after the Scaffold in the Box, so the update dialog draws on top of the pages
            // and the tab bar.
            UpdateDialogHost()
        }
    }
}

/** 把当前 Screen 交给它的页面，页面的 rememberSaveable 按它在栈上的键保存。 */
@Composable
private fun Route(nav: Nav) = nav.states.SaveableStateProvider(nav.key) {
    // This when is used as a value, so it must cover every Screen; a new Screen type needs a
    // branch here.
    when (val s = nav.current) {
        // reset drops the Login entry along with its saved state, so back cannot return to the
        // login form.
        Screen.Login -> LoginScreen(onLoggedIn = { nav.reset(Screen.Home()) })
        is Screen.Home -> HomeScreen(s.tab, nav)
        Screen.Settings -> SettingsScreen(nav)
        Screen.Profile -> ProfileScreen(nav)
        Screen.Devices -> DevicesScreen(nav)
        Screen.Subscription -> SubscriptionScreen(nav)
        Screen.FeatureCenter -> FeatureCenterScreen(nav)
        is Screen.AnnotationDetail -> AnnotationDetailScreen(s.annId, nav)
        is Screen.BookPlan -> BookPlanScreen(s, nav)
        is Screen.BookChapters -> BookChaptersScreen(s.wsId, s.wsName, nav)
        is Screen.BookJobs -> BookJobsScreen(s.wsId, s.wsName, nav)
        is Screen.ChapterSettlement -> ChapterSettlementScreen(s.wsId, s.wsName, s.chapter, nav)
        // This page gets callbacks instead of nav: nav::back for closing and a direct push for the
        // prototype.
        Screen.Assistant -> AssistantCenterScreen(nav::back) { nav.go(Screen.AgentPrototype) }
        is Screen.MobileBookChat -> MobileAgentChatScreen(s.bookId, s.bookTitle, nav::back)
        is Screen.CloudWriterChat -> CloudWriterChatScreen(s.wsId, s.wsName, nav::back)
        Screen.AgentPrototype -> AgentPrototypeScreen(nav::back)
        Screen.Knowledge -> KnowledgeScreen(nav)
        is Screen.KnowledgeDetail -> KnowledgeDetailScreen(s.entryId, s.initialTitle, s.baseName, s.isOwn, nav)
        Screen.Ocr -> OcrCenterScreen(nav)
        Screen.OcrHistory -> OcrHistoryScreen(nav)
        is Screen.BookResources -> BookResourcesScreen(s.wsId, s.wsName, nav)
        is Screen.StoryHooks -> StoryHooksScreen(s.wsId, s.wsName, s.highlightHookId, nav)
        is Screen.StoryTimeline -> StoryTimelineScreen(s.wsId, s.wsName, nav)
        is Screen.TopicRadar -> TopicRadarScreen(s.wsId, s.wsName, nav)
        is Screen.ImportRebuild -> ImportRebuildScreen(s.wsId, s.wsName, nav)
        Screen.ShortWriting -> ShortWritingScreen({ nav.back() }, { nav.go(Screen.AnnotationDetail(it)) }) { ws, id, path -> nav.go(Screen.Reader(ws, id, path)) }
        is Screen.Files -> FilesScreen(s.wsId, s.wsName, nav)
        is Screen.Reader -> ReaderScreen(s.wsId, s.nodeId, s.path, s.focusLine, nav)
        is Screen.Editor -> EditorScreen(s.wsId, s.nodeId, s.path, nav)
        is Screen.BinaryFile -> BinaryFileScreen(s.wsId, s.nodeId, s.path, nav::back, { nav.go(Screen.AnnotationDetail(it)) }) { nav.go(Screen.ImagePreview(s.nodeId, s.path.substringAfterLast('/'))) }
        is Screen.ImagePreview -> ImagePreviewScreen(s.nodeId, s.name, nav::back)
        Screen.SyncCenter -> SyncCenterScreen(nav)
    }
}
