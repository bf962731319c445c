/*
 * Shows the phone-local book list as a horizontally scrolling row of cards, and hosts the dialogs
 * that create, delete, re-cover and describe those books. The list lives in composable state
 * filled by MobileBooks.list on the IO dispatcher: first when the section enters composition, then
 * again after each create or delete. Entitlements come from the caller or, when the caller passes
 * null, from a single Api call. A non-null hint from mobileAgentGateHint turns taps into redirects
 * to onOpenSubscription and makes long-presses do nothing. Dialogs open when a target or flag is
 * set, and the suspend helpers at the bottom report results only through the lambdas passed to
 * them.
 */
package com.melvania.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The phone's own book shelf. Tapping a book opens it; the section is also
 * where a phone-native book is created and deleted.
 *
 * @param entitlements Entitlements payload, or null to load it here. While the
 * Agent feature is gated, creating, opening, deleting and cover-editing a
 * mobile book are all locked.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MobileBookShelfSection(
    entitlements: JSONObject?,
    onOpen: (bookId: String, bookName: String) -> Unit,
    /** Where a locked tap sends the user to see why they are locked. */
    onOpenSubscription: () -> Unit,
    /** Called with the host picked in the cover host picker. */
    openAnnotation: (bookId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Starts empty and is replaced as a whole by each list call; both the header count and the
    // cards read only from this state.
    var books by remember { mutableStateOf<List<MobileBook>>(emptyList()) }
    var showAdd by remember { mutableStateOf(false) }
    // Each of these three targets opens its own dialog or sheet while non-null, and setting it
    // back to null closes it.
    var deleteTarget by remember { mutableStateOf<MobileBook?>(null) }
    var coverTarget by remember { mutableStateOf<MobileBook?>(null) }
    var synopsisTarget by remember { mutableStateOf<MobileBook?>(null) }
    val scope = rememberCoroutineScope()

    // Filled only when the caller passed null; it stays null otherwise, or when the fetch fails.
    var ownEntitlements by remember { mutableStateOf<JSONObject?>(null) }
    val effectiveEntitlements =
        entitlements ?: ownEntitlements
    // Recomputed on every recomposition, so when ownEntitlements arrives the whole section
    // switches between gated and ungated without any extra wiring.
    val gateHint = mobileAgentGateHint(effectiveEntitlements)
    val gated = gateHint != null
    // Replaces the whole list rather than patching it, so the create and delete paths can call the
    // same refresh.
    suspend fun reload() { books = withContext(Dispatchers.IO) { MobileBooks.list(ctx) } }
    // Entitlements are only fetched when the caller did not supply them.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the section enters composition and does not
        // restart if the entitlements argument changes later. The books load before the
        // entitlements fetch starts, so cards can appear before gating is known.
        reload()
        if (entitlements == null) {
            // runCatching turns any failure into null, leaving the section to be judged from a
            // null payload.
            ownEntitlements = runCatching {
                withContext(Dispatchers.IO) { Api.entitlements() }
            }.getOrNull()
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight on the label pushes the add button to the row's end. The label interpolates
        // books.size, so the count follows each reload.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "\u672c\u673a\uff08${books.size}\uff09",
                color = MelvaNiaTheme.textMuted,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // While gated, the button sends the user to the subscription screen instead of opening
            // the create dialog.
            TextButton(onClick = {
                if (gated) onOpenSubscription() else showAdd = true
            }) {
                // While gated, a lock replaces the add icon.
                if (gated) {
                    Icon(Icons.Filled.Lock, contentDescription = null,
                        tint = MelvaNiaTheme.textMuted, modifier = Modifier.size(13.dp))
                } else {
                    Icon(Icons.Filled.Add, contentDescription = null,
                        tint = MelvaNiaTheme.primary, modifier = Modifier.size(15.dp))
                }
                Spacer(Modifier.width(2.dp))
                Text(
                    "\u65b0\u5efa\u672c\u673a\u4e66",
                    color = if (gated) MelvaNiaTheme.textMuted else MelvaNiaTheme.primary,
                    fontSize = 12.5.sp,
                )
            }
        }

        // This test is the same condition as gated; the hint text itself becomes the start of the
        // banner message.
        if (gateHint != null) {
            // The whole banner is clickable and leads to the same subscription target as the
            // locked buttons.
            Surface(
                modifier = Modifier.fillMaxWidth().combinedClickable(
                    onClick = onOpenSubscription,
                ),
                shape = RoundedCornerShape(10.dp),
                color = MelvaNiaTheme.amber.copy(alpha = 0.08f),
                border = BorderStroke(
                    1.dp, MelvaNiaTheme.amber.copy(alpha = 0.25f),
                ),
            ) {
                Text(
                    "$gateHint\uff0c\u70b9\u51fb\u67e5\u770b\u8ba2\u9605",
                    color = MelvaNiaTheme.amber,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(10.dp),
                )
            }
        }

        // This also shows briefly on first display, because books stays empty until the first
        // reload finishes.
        if (books.isEmpty()) {
            Text(
                "还没有本机书：手机写作助手只能读写这台手机上的书，和托管在电脑上的空间完全独立",
                color = MelvaNiaTheme.textMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        } else {
            // The alpha only dims the cards; it does not disable them, so each click handler below
            // checks gated on its own.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .alpha(if (gated) 0.5f else 1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While gated, a tap redirects but a long-press is ignored, so the delete dialog
                // can't open.
                books.forEach { b ->
                    // Tapping the card opens the book; long-pressing asks to delete it.
                    Column(
                        modifier = Modifier
                            .width(76.dp)
                            .combinedClickable(
                                onClick = {
                                    if (gated) onOpenSubscription() else onOpen(b.id, b.title)
                                },
                                onLongClick = {
                                    if (!gated) deleteTarget = b
                                },
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        BookCover(
                            id = b.id,
                            title = b.title,
                            modifier = Modifier.size(62.dp, 84.dp),
                            bookId = b.id,
                        )
                        Spacer(Modifier.height(4.dp))
                        // maxLines = 1 with an ellipsis keeps every card the same height, so
                        // covers stay aligned across the row.
                        Text(
                            b.title,
                            color = MelvaNiaTheme.textPrimary,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The locality badge.
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = MelvaNiaTheme.surfaceCard,
                        ) {
                            Text(
                                "本机",
                                color = MelvaNiaTheme.textMuted,
                                fontSize = 9.5.sp,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                            )
                        }
                        // Per-book entries for the cover and the synopsis.
                        TextButton(
                            onClick = {
                                if (gated) onOpenSubscription() else coverTarget = b
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            // Zero content padding lets the two per-book buttons fit inside the 76
                            // dp card width.
                            Text(
                                "书封",
                                color = MelvaNiaTheme.primary.copy(alpha = 0.8f),
                                fontSize = 10.sp,
                            )
                        }
                        TextButton(
                            onClick = {
                                if (gated) onOpenSubscription() else synopsisTarget = b
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Text(
                                "简介",
                                color = MelvaNiaTheme.primary.copy(alpha = 0.8f),
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
    }

    // The cover host choice.
    coverTarget?.let { target ->
        BookCoverHostPicker(
            title = target.title,
            onDismiss = { coverTarget = null },
            openAnnotation = { host ->
                coverTarget = null
                openAnnotation(host)
            },
            localBookId = target.id,
        )
    }

    // Shown as an overlay outside the Column whenever a synopsis target is set; dismissing it only
    // clears the target.
    synopsisTarget?.let { target ->
        BookSynopsisSheet(
            localBookId = target.id,
            title = target.title,
            onDismiss = { synopsisTarget = null },
        )
    }

    // The name, creating and error states are remembered inside this branch, so they are discarded
    // when the dialog closes and start fresh on the next open.
    if (showAdd) {
        var name by remember { mutableStateOf("") }
        var creating by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        // Dismissing by tapping outside or pressing back is ignored while a create is running, so
        // the dialog stays open until createBook reports back.
        AlertDialog(
            onDismissRequest = { if (!creating) showAdd = false },
            title = { Text("新建本机书") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any edit clears the previous error, so a stale failure message disappears as
                    // soon as the user retypes.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it; error = null },
                        label = { Text("书名") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "只存在这台手机的应用私有目录里，不会同步到其他设备、不占云空间配额。",
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 12.sp,
                    )
                    error?.let {
                        Text(
                            it,
                            color = MelvaNiaTheme.rose,
                            fontSize = 12.sp,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = name.trim().isNotEmpty() && !creating,
                    onClick = {
                        creating = true
                        scope.launch {
                            // The confirm button enables only when the trimmed name is non-empty,
                            // but the raw text is what gets passed on. The scope comes from
                            // rememberCoroutineScope, so the job belongs to this section rather
                            // than the dialog. It keeps running after the dialog closes and is
                            // cancelled only if the section leaves composition.
                            createBook(
                                onOpen = onOpen,
                                ctx = ctx,
                                name = name,
                                onShowAddChange = { showAdd = it },
                                setBooks = { books = it },
                                onError = { error = it },
                                onCreatingChange = { creating = it },
                            )
                        }
                    },
                ) { CreateBookButtonLabel(creating) }
            },
            dismissButton = {
                TextButton(
                    enabled = !creating,
                    onClick = { showAdd = false },
                ) { Text("取消") }
            },
            containerColor = MelvaNiaTheme.surfaceDark,
            titleContentColor = MelvaNiaTheme.textPrimary,
            textContentColor = MelvaNiaTheme.textSecondary,
        )
    }

    // deletingTarget is remembered inside this block, so it resets each time the confirmation
    // closes and reopens.
    deleteTarget?.let { target ->
        var deletingTarget by remember { mutableStateOf(false) }
        // Outside dismissal is blocked while the delete runs, matching the disabled buttons below.
        AlertDialog(
            onDismissRequest = { if (!deletingTarget) deleteTarget = null },
            title = { Text("删除这本书？") },
            text = {
                Text(
                    "删除《${target.title}》？这本书只在这台手机上，删除后无法恢复。",
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !deletingTarget,
                    onClick = {
                        deletingTarget = true
                        scope.launch {
                            deleteBook(
                                ctx = ctx,
                                target = target,
                                onTargetChange = { deleteTarget = it },
                                setBooks = { books = it },
                            )
                        }
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    enabled = !deletingTarget,
                    onClick = { deleteTarget = null },
                ) { Text("取消") }
            },
            containerColor = MelvaNiaTheme.surfaceDark,
            titleContentColor = MelvaNiaTheme.textPrimary,
            textContentColor = MelvaNiaTheme.textSecondary,
        )
    }
}

// 新建本机书：建好后刷新书架、关掉对话框并直接打开它；失败时把原因留在对话框里。
private suspend fun createBook(
    onOpen: (bookId: String, bookName: String) -> Unit,
    ctx: Context,
    name: String,
    onShowAddChange: (Boolean) -> Unit,
    setBooks: (List<MobileBook>) -> Unit,
    onError: (String) -> Unit,
    onCreatingChange: (Boolean) -> Unit,
) {
    // Any exception thrown by create or by the follow-up list call lands in the catch block. The
    // dialog then stays open with the message shown, and onOpen is never called.
    try {
        val book = withContext(Dispatchers.IO) { MobileBooks.create(ctx, name) }
        setBooks(withContext(Dispatchers.IO) { MobileBooks.list(ctx) })
        // Closes the dialog before opening the new book, so the dialog is already gone by the time
        // onOpen runs.
        onShowAddChange(false)
        onOpen(book.id, book.title)
    } catch (e: Exception) {
        onError(friendlyError(e))
    }
    // Runs on both the success and the failure path; after a failure it re-enables the dialog's
    // buttons for a retry.
    onCreatingChange(false)
}

@Composable
private fun CreateBookButtonLabel(creating: Boolean) {
    // Shows the busy label while a create is in flight; the enclosing button is disabled at the
    // same time.
    Text(if (creating) "创建中…" else "创建")
}

// 删除本机书：删掉目录后刷新书架并关掉确认框。
private suspend fun deleteBook(
    ctx: Context,
    target: MobileBook,
    onTargetChange: (MobileBook?) -> Unit,
    setBooks: (List<MobileBook>) -> Unit,
) {
    // Unlike create, a delete failure is shown in a snackbar, because the confirmation dialog
    // closes either way.
    try {
        withContext(Dispatchers.IO) { MobileBooks.delete(ctx, target.id) }
    } catch (e: Exception) {
        Snack.show("删除失败：${friendlyError(e)}", true)
    }
    // The shelf is refreshed whether or not the delete succeeded, so the list shows whatever is
    // actually on disk.
    setBooks(withContext(Dispatchers.IO) { MobileBooks.list(ctx) })
    onTargetChange(null)
}
