/*
 * Draws a book cover in a rounded box. It shows the saved image cropped to fill the box, or else a
 * solid tint carrying the first eight characters of the title. rememberBookCoverImage keeps the
 * bitmap in state keyed by the two ids. It loads a local book's cover by bookId, or refreshes a
 * cloud book's cover by id. It reloads whenever the CoverChanges version for the book changes, and
 * for cloud books it also reloads on realtime events.
 */
package com.melvania.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val COVER_TINTS = listOf(0xFF4F46E5, 0xFF0F766E, 0xFFB45309, 0xFF9F1239, 0xFF1D4ED8, 0xFF6D28D9)

/**
 * 书封：有保存的封面就显示它，否则是按 [coverToken] 取色、印着书名的纯色块。
 * [bookId] 是本机书（封面在书目录的 cover.png），否则 [id] 是云端书的空间（封面在「写作任务/书籍封面.png」）。
 */
@Composable
fun BookCover(
    title: String,
    coverToken: String = title,
    modifier: Modifier = Modifier,
    id: String? = null,
    bookId: String? = null,
) {
    val image = rememberBookCoverImage(id, bookId)
    Box(
        modifier.clip(RoundedCornerShape(6.dp))
            .background(Color(COVER_TINTS[Math.floorMod(coverToken.hashCode(), COVER_TINTS.size)])),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(image, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(
                title.take(8), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis,
                lineHeight = 12.sp, modifier = Modifier.padding(4.dp),
            )
        }
    }
}

// 本机书读书目录的 cover.png；云端书读空间里的封面，并随该空间的同步事件重读。CoverChanges 变了就重读。
@Composable
private fun rememberBookCoverImage(id: String?, bookId: String?): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on both ids, so switching books starts from null instead of briefly showing the
    // previous book's image.
    val image = remember(id, bookId) { mutableStateOf<ImageBitmap?>(null) }
    val revision = remember(id, bookId) { mutableStateOf<String?>(null) }
    // A local book uses the key "local:<bookId>" and a cloud book its id, the same form the cover
    // dialog marks after a job finishes.
    val version = CoverChanges.version(bookId?.let { "local:$it" } ?: id.orEmpty())
    LaunchedEffect(id, bookId, version) {
        // When both ids are given, bookId wins and the cloud branch is skipped.
        if (bookId != null) image.value = loadCoverBitmap(context, bookId)
        else if (id != null) refreshCover(id, image, revision)
    }
    if (bookId == null && id != null) {
        // Keyed on id only, so the collector keeps running across version bumps and restarts only
        // when the cloud book changes.
        LaunchedEffect(id) { Realtime.events.collect(BookCoverSyncCollector(id, image, revision)) }
    }
    return image.value
}
