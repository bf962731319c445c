package com.melvania.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.io.File

/** Downloads the image bytes into a temporary cache file, decodes it and
 *  deletes the file. Bytes that do not decode as an image raise NOT_IMAGE. */
suspend fun imagePreviewLoadBitmap(nodeId: String, context: Context, bitmapState: MutableState<Bitmap?>) {
            val detail = Api.nodeDetail(nodeId)
            val size = detail.optLong("size", 0L)
            val tmp = File.createTempFile("image-preview-", ".tmp", context.cacheDir)
            try {
                // use closes the stream before decoding, so every written byte is in the file.
                tmp.outputStream().use { out -> copyBinaryFile(nodeId, size, out) }
                val bmp = BitmapFactory.decodeFile(tmp.absolutePath)
                    ?: throw ApiException("NOT_IMAGE", "图片解码失败：文件可能已损坏或格式不支持")
                bitmapState.value = bmp
            } finally {
                // Runs on success and on failure, so a failed download or decode still removes the
                // file.
                tmp.delete()
            }
}
