/*
 * Builds the writing tab. It loads workspaces and book profiles, derives the shelf from them, and
 * shows the current book's home page, the cross-book to-dos and the mobile shelf. It also hosts
 * the sheets for switching books and adding books. reloadKey drives all reloading: bumping it
 * reruns the load effect, and it is bumped after a book joins the shelf or a profile is saved. The
 * chosen book is written to Api.writingWorkspaceId and mirrored in currentId so the choice
 * outlives this screen. BookHome keys its state on the workspace id, so each book starts fresh
 * when the user switches.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 首页的「写作」Tab：书架（云端书 + 本机书）和当前这本书的书主页。
 * 当前书记在 Api.writingWorkspaceId，不在书架上时取书架第一本。
 */
@Composable
fun WritingTab(nav: Nav) {
    var workspaces by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var profiles by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this reruns the load effect below. Its value has no other meaning.
    var reloadKey by remember { mutableIntStateOf(0) }
    // This is read from Api.writingWorkspaceId once, when the tab is first composed.
    var currentId by remember { mutableStateOf(Api.writingWorkspaceId) }
    var picking by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    LaunchedEffect(reloadKey) {
        loading = true
        try {
            // Workspaces are assigned before the profile call, so if that call fails the new list
            // shows with the old profiles and an error.
            val list = io { Api.workspaces() }
            workspaces = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            profiles = io { bookProfilesByWorkspace() }
            // Only a fully successful load clears the error.
            error = null
        } catch (e: Exception) { error = "读取书架失败：${friendlyError(e)}" }
        // loading is reset after both success and failure, and set true again at the start of each
        // rerun.
        loading = false
    }
    val shelf = writingShelf(workspaces, profiles)
    // A currentId that is null or not on the shelf falls back to the first shelf book. That
    // fallback is not written back to Api.writingWorkspaceId.
    val current = shelf.firstOrNull { it.optString("id") == currentId } ?: shelf.firstOrNull()
    // This persists and selects the new book, closes the add sheet, and reloads so the book
    // appears on the shelf.
    val onJoined: (String) -> Unit = { id ->
        Api.writingWorkspaceId = id; currentId = id; adding = false; reloadKey++
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("写作", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary,
                modifier = Modifier.weight(1f))
            TextButton(onClick = { adding = true }) { Text("加入书架") }
        }
        error?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
        // With no current book, the loading flag decides between the reading message and the
        // empty-shelf hint.
        if (current == null) {
            Text(
                if (loading) "读取中…" else "书架上还没有书：点「加入书架」新建一本，或把已有空间加入书架。",
                color = MelvaNiaTheme.textMuted, fontSize = 13.sp,
            )
        } else {
            val title = writingBookTitle(current, profiles)
            Surface(
                Modifier.fillMaxWidth().clickable { picking = true },
                shape = RoundedCornerShape(14.dp), color = MelvaNiaTheme.surfaceCard,
            ) {
                // 书架上的当前书；点开换一本。
                WritingTabBookRow(title, current, isCur = true)
            }
            // Saving the profile bumps reloadKey so shelf titles and profiles refresh.
            BookHome(current, title, profiles[current.optString("id")], nav, onProfileSaved = { reloadKey++ })
        }
        // The card is hidden when the shelf is empty. The book name comes from the shelf and is
        // empty if the to-do's book is not on it. An unknown dest does nothing.
        if (shelf.isNotEmpty()) CrossBookTodosCard(shelf, { writingBookTitle(it, profiles) }) { todo, dest ->
            val name = shelf.firstOrNull { it.optString("id") == todo.bookId }?.optString("name").orEmpty()
            when (dest) {
                "settle" -> nav.go(Screen.ChapterSettlement(todo.bookId, name))
                "plan" -> nav.go(Screen.BookPlan(todo.bookId, name))
                "hooks" -> nav.go(Screen.StoryHooks(todo.bookId, name))
                "rebuild" -> nav.go(Screen.ImportRebuild(todo.bookId, name))
            }
        }
        ShortEntryCard { nav.go(Screen.ShortWriting) }
        HorizontalDivider(color = MelvaNiaTheme.borderGlass)
        MobileBookShelfSection(
            entitlements = null,
            onOpen = { id, name -> nav.go(Screen.MobileBookChat(id, name)) },
            onOpenSubscription = { nav.go(Screen.Subscription) },
            openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
        )
    }

    // Picking changes only the selection, so unlike onJoined it does not reload.
    if (picking) BookPickerSheet(shelf, profiles, current?.optString("id"), onDismiss = { picking = false }) { id ->
        Api.writingWorkspaceId = id; currentId = id; picking = false
    }
    // The sheet gets the raw workspace list rather than the shelf, so it can offer spaces that are
    // not books yet.
    if (adding) AddBookSheet(workspaces, profiles, onDismiss = { adding = false }, onJoined = onJoined)
}

/**
 * Lists every shelf book with the current one marked. A tap reports the book id and leaves closing
 * the sheet to onPick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookPickerSheet(
    shelf: List<JSONObject>, profiles: Map<String, JSONObject>, currentId: String?,
    onDismiss: () -> Unit, onPick: (String) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MelvaNiaTheme.surfaceDark) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Text("换一本书", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary,
                modifier = Modifier.padding(horizontal = 20.dp))
            shelf.forEach { b ->
                Row(Modifier.fillMaxWidth().clickable { onPick(b.optString("id")) }.padding(horizontal = 8.dp)) {
                    WritingTabBookRow(writingBookTitle(b, profiles), b, b.optString("id") == currentId)
                }
            }
        }
    }
}

/** 加入书架：新建空间并写好书档案，或把已有空间标成书。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddBookSheet(
    workspaces: List<JSONObject>, profiles: Map<String, JSONObject>,
    onDismiss: () -> Unit, onJoined: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val storage = rememberCloudStorageChoice()
    val newName = remember { mutableStateOf("") }
    val newGenre = remember { mutableStateOf("") }
    // The chapter count is held as text for the input field, starting at DEFAULT_TARGET_CHAPTERS.
    val newChapters = remember { mutableStateOf(DEFAULT_TARGET_CHAPTERS.toString()) }
    val busy = remember { mutableStateOf(false) }
    // Once this is set, the storage choice below is locked.
    val createdId = remember { mutableStateOf<String?>(null) }
    // 已是书（或短篇）的空间不再列出。
    val candidates = workspaces.filter { w ->
        val p = profiles[w.optString("id")]
        // Spaces with no profile pass. A space is left out when its profile has isBook true or is
        // a short piece.
        p?.optBoolean("isBook") != true && !isShortProfile(p)
    }
    // The sheet cannot be dismissed while a create or add is running.
    ModalBottomSheet(onDismissRequest = { if (!busy.value) onDismiss() }, containerColor = MelvaNiaTheme.surfaceDark) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("加入书架", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
            Text("新建一本书", fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.textPrimary)
            BookProfileFields(
                title = newName.value, onTitle = { newName.value = it }, titleLabel = "书名",
                titlePlaceholder = null,
                genre = newGenre.value, onGenre = { newGenre.value = it },
                chapters = newChapters.value, onChapters = { newChapters.value = it },
                chaptersHint = "进度条的分母；留空 = 不设",
                enabled = !busy.value,
            )
            // The storage choice can be changed only while idle and before a space has been
            // created.
            CloudStorageChoiceMobile(storage, enabled = !busy.value && createdId.value == null)
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        addBookSheetCreate({ Snack.show(it) }, onJoined, createdId, storage,
                            newName, newGenre, newChapters, busy)
                    }
                },
                enabled = !busy.value && newName.value.isNotBlank() && storage.ready,
                modifier = Modifier.fillMaxWidth(),
            ) { AddBookSheetButtonLabel(busy, newName) }
            HorizontalDivider(color = MelvaNiaTheme.borderGlass)
            Text("把已有空间加入书架", fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.textPrimary)
            if (candidates.isEmpty()) Text("没有可加入的空间。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            candidates.forEach { w ->
                val wName = writingBookTitle(w, profiles)
                Surface(
                    Modifier.fillMaxWidth().clickable(enabled = !busy.value) {
                        busy.value = true
                        scope.launch { addBookToShelf({ Snack.show(it) }, wName, onJoined, w, profiles, busy) }
                    },
                    shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard,
                ) { AddBookRowContent(wName, w, optNullableString(w, "hostDeviceName"))() }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 书主页：创作 / 目录 / 资料 三个分区。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BookHome(ws: JSONObject, title: String, profile: JSONObject?, nav: Nav, onProfileSaved: () -> Unit) {
    val wsId = ws.optString("id")
    val wsName = ws.optString("name")
    // Only the exact value "cloud" counts. A missing storageMode is treated as not cloud.
    val cloud = ws.optString("storageMode") == "cloud"
    val hostOnline = ws.optBoolean("hostOnline")
    val hostName = optNullableString(ws, "hostDeviceName")
    // All remembered state here is keyed on wsId, so switching books resets the section, the
    // loaded state and every open sheet.
    var section by remember(wsId) { mutableStateOf(BookSection.CREATE) }
    val loading = remember(wsId) { mutableStateOf(false) }
    val loadError = remember(wsId) { mutableStateOf<String?>(null) }
    val state = remember(wsId) { mutableStateOf<WritingBookState?>(null) }
    var newChapter by remember(wsId) { mutableStateOf(false) }
    var editing by remember(wsId) { mutableStateOf(false) }
    var synopsis by remember(wsId) { mutableStateOf(false) }
    var cover by remember(wsId) { mutableStateOf(false) }
    var workbench by remember(wsId) { mutableStateOf(false) }
    var ideation by remember(wsId) { mutableStateOf(false) }
    var materials by remember(wsId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The book state reloads when the book changes or when WritingChanges reports a new time for
    // it.
    LaunchedEffect(wsId, WritingChanges.time(wsId)) { reload(wsId, false, loading, loadError, state) }

    BookSectionTabs(section) { section = it }
    loadError.value?.let { Text("读取失败：$it", color = MelvaNiaTheme.rose, fontSize = 12.sp) }
    when (section) {
        BookSection.CREATE -> {
            StartHereRow(
                state = state.value, loading = loading.value, cloud = cloud, hostOnline = hostOnline,
                onContinue = { nav.go(Screen.Reader(wsId, it.nodeId, it.path)) },
                onNewChapter = { newChapter = true },
                onOpenCloudWriter = { nav.go(Screen.CloudWriterChat(wsId, wsName)) },
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BookLink("规划") { nav.go(Screen.BookPlan(wsId, wsName)) }
                BookLink("写作任务") { nav.go(Screen.BookJobs(wsId, wsName)) }
                BookLink("章节结算") { nav.go(Screen.ChapterSettlement(wsId, wsName)) }
                BookLink("选题雷达") { nav.go(Screen.TopicRadar(wsId, wsName)) }
                BookLink("导入重建") { nav.go(Screen.ImportRebuild(wsId, wsName)) }
                BookLink("逐章写作") { workbench = true }
                BookLink("场景规划") { ideation = true }
            }
            CockpitCard(
                wsId, hostOnline, onOpenPlan = { nav.go(Screen.BookPlan(wsId, wsName)) }, wsName = wsName,
                openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
                openEditor = { nodeId, path -> nav.go(Screen.Editor(wsId, nodeId, path.orEmpty())) },
                onOpenResources = { nav.go(Screen.BookResources(wsId, wsName)) },
            )
            // The path lookup suspends, so it runs in this composable's scope.
            BookWritingConsole(wsId, wsName, { nav.go(Screen.AnnotationDetail(it)) }) { w, path ->
                scope.launch { openEditorByPath(nav, w, path) }
            }
        }
        BookSection.CATALOG -> BookCatalogSection(
            state = state.value, loading = loading.value,
            onOpenChapter = { nav.go(Screen.Reader(wsId, it.nodeId, it.path)) },
            onOpenAll = { nav.go(Screen.BookChapters(wsId, wsName)) },
        )
        BookSection.MATERIALS -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BookLink("编辑书档案") { editing = true }
            BookLink("简介") { synopsis = true }
            BookLink("书封") { cover = true }
            BookLink("作品资料") { nav.go(Screen.BookResources(wsId, wsName)) }
            BookLink("素材工坊") { materials = true }
            BookLink("伏笔") { nav.go(Screen.StoryHooks(wsId, wsName)) }
            BookLink("时间轴") { nav.go(Screen.StoryTimeline(wsId, wsName)) }
            BookLink("文件") { nav.go(Screen.Files(wsId, wsName)) }
        }
    }
    TextButton(onClick = { scope.launch { reload(wsId, true, loading, loadError, state) } }) { Text("刷新") }

    val st = state.value
    // The new-chapter sheet needs the loaded book state, so the flag has no visible effect until
    // state arrives.
    if (newChapter && st != null) NewChapterSheet(
        wsId, title, wsName, hostName, hostOnline, st, profile, onDismiss = { newChapter = false },
    ) { path, text ->
        scope.launch {
            try {
                // The sheet closes only after the file exists. On failure it stays open and a
                // snack shows the error.
                val made = io { Api.createFile(wsId, path, text) }
                newChapter = false
                // The code uses nodeId from the reply, or id when nodeId is absent.
                nav.go(Screen.Editor(wsId, made.optString("nodeId", made.optString("id")), path))
            } catch (e: Exception) { Snack.show("新建章节失败：${friendlyError(e)}", true) }
        }
    }
    // onSaved is onProfileSaved, which bumps the tab's reloadKey.
    if (editing) EditBookSheet(ws, profile, onDismiss = { editing = false }, onSaved = onProfileSaved,
        onShowToast = { Snack.show(it) })
    if (synopsis) BookSynopsisSheet(title, wsId = wsId, onDismiss = { synopsis = false })
    if (materials) MaterialLibraryMobile(wsId, title) { materials = false }
    if (ideation) IdeationSheet(wsId, title, state.value, { ideation = false }, { nav.go(Screen.AnnotationDetail(it)) })
    if (workbench) ChapterWorkbenchDialog(
        wsId, wsName, { nav.go(Screen.AnnotationDetail(it)) },
        openChapter = { id, path -> nav.go(Screen.Reader(wsId, id, path)) },
        openEditor = { id, path -> nav.go(Screen.Editor(wsId, id, path)) },
        openSettlement = { nav.go(Screen.ChapterSettlement(wsId, wsName, it)) },
        onDismiss = { workbench = false },
    )
    if (cover) BookCoverHostPicker(title, { cover = false }, { nav.go(Screen.AnnotationDetail(it)) }, cloudBookId = wsId)
}

@Composable
private fun BookLink(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(10.dp)) { Text(label, fontSize = 13.sp) }
}

/** 按路径找到文件节点并打开编辑器；找不到时提示。 */
private suspend fun openEditorByPath(nav: Nav, wsId: String, path: String) {
    try {
        val name = path.substringAfterLast('/')
        // For "正文/第1章.md" the code lists "正文" and searches it for "第1章.md". A path with no slash
        // lists "".
        val kids = io { Api.children(wsId, path.substringBeforeLast('/', ""), name) }
        // Unlike WorkspaceFileSheet, this does not skip directories, so a folder with the same
        // name also matches.
        val node = (0 until kids.length()).mapNotNull { kids.optJSONObject(it) }.firstOrNull { it.optString("name") == name }
        // A missing node only shows a snack and does not navigate.
        if (node == null) Snack.show("还没有 $path") else nav.go(Screen.Editor(wsId, node.optString("id"), path))
    } catch (e: Exception) { Snack.show(friendlyError(e), true) }
}
