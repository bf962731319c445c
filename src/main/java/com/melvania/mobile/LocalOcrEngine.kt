/*
 * Reads an image from a content Uri on the IO dispatcher, decodes it to a Bitmap, and runs it
 * through one ML Kit Chinese text recognizer that the engine keeps for its whole lifetime. The
 * recognizer's text blocks are flattened into per-line LineBlock entries with trimmed text and box
 * edges. These are returned in a Result together with the trimmed full text. Each call recycles
 * its bitmap, and close releases the shared recognizer.
 */
package com.melvania.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地端侧 OCR 引擎（基于 Google ML Kit 中文文本识别）。
 *
 * 输出包含全文文本与每行的 bounding box。
 */
class LocalOcrEngine(context: Context) {

    /**
     * Only the application context is kept, so the engine does not hold the passed-in context
     * alive.
     */
    private val appContext = context.applicationContext
    private val recognizer: TextRecognizer =
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    data class LineBlock(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    data class Result(
        val fullText: String,
        val blocks: List<LineBlock>,
    )

    suspend fun recognize(uri: Uri): Result = withContext(Dispatchers.IO) {
        val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("无法读取所选图片内容")
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("图片解码失败（格式不支持或文件损坏）")
        try {
            val image = InputImage.fromBitmap(bitmap, 0)
            // Tasks.await blocks this thread until recognition ends and rethrows a failure wrapped
            // in ExecutionException; blocking is tolerable because the block runs on
            // Dispatchers.IO.
            val text = Tasks.await(recognizer.process(image))
            val blocks = text.textBlocks
                .flatMap { block -> block.lines }
                .map { line ->
                    val rect: Rect? = line.boundingBox
                    LineBlock(
                        text = line.text.trim(),
                        left = rect?.left ?: 0,
                        top = rect?.top ?: 0,
                        right = rect?.right ?: 0,
                        bottom = rect?.bottom ?: 0,
                    )
                }
            Result(fullText = text.text.trim(), blocks = blocks)
        } catch (e: Exception) {
            Log.w(TAG, "ML Kit 本地识别失败", e)
            throw e
        } finally {
            // Runs whether recognition succeeded or threw; by then Tasks.await has returned, so
            // the recognizer no longer reads the bitmap.
            bitmap.recycle()
        }
    }

    fun close() {
        // Any exception from closing is discarded, so close itself never throws.
        runCatching { recognizer.close() }
    }

    private companion object {
        const val TAG = "LocalOcrEngine"
    }
}
