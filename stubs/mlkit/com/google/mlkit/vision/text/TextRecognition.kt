/*
 * Stand-in for ML Kit's on-device text recognizer (ML Kit is not served). It hands the image on to
 * Debian's tesseract-ocr (package tesseract-ocr with tesseract-ocr-chi-sim) and turns its TSV
 * output into ML Kit's shape: the full text, blocks, and lines with their bounding boxes.
 * Only the members the app calls.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

/** Recognized text: its blocks of lines, as ML Kit's Text. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizer : AutoCloseable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TesseractRecognizer(options.language)
}

private class TesseractRecognizer(private val language: String) : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val bitmap = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true)
        val png = File.createTempFile("ocr-", ".png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Thread {
            try {
                source.setResult(parseTsv(runTesseract(png)))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }.start()
        return source.task
    }

    private fun runTesseract(png: File): String {
        val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", language, "--psm", "3", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        check(process.waitFor() == 0) { "tesseract failed" }
        return out
    }

    override fun close() {}
}

private class Word(val block: Int, val line: Triple<Int, Int, Int>, val box: Rect, val text: String)

/** TSV rows of level 5 are words; words group into lines (block, paragraph, line) and blocks. */
internal fun parseTsv(tsv: String): Text {
    val words = tsv.lines().drop(1).mapNotNull { row ->
        val c = row.split('\t')
        if (c.size < 12 || c[0] != "5" || c[11].isBlank()) return@mapNotNull null
        val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }
        Word(c[2].toInt(), Triple(c[2].toInt(), c[3].toInt(), c[4].toInt()), Rect(l, t, l + w, t + h), c[11].trim())
    }
    val blocks = words.groupBy { it.block }.values.map { blockWords ->
        val lines = blockWords.groupBy { it.line }.values.map { lineWords ->
            val box = Rect(lineWords.first().box).apply { lineWords.forEach { union(it.box) } }
            Text.Line(joinWords(lineWords.map { it.text }), box)
        }
        Text.TextBlock(lines.joinToString("\n") { it.text }, lines)
    }
    return Text(blocks.joinToString("\n") { it.text }, blocks)
}

// tesseract separates Chinese characters by spaces; ML Kit does not, so only words of other
// scripts keep a space between them.
private fun joinWords(words: List<String>): String = buildString {
    for (w in words) {
        if (isNotEmpty() && !isCjk(last()) && !isCjk(w.first())) append(' ')
        append(w)
    }
}

private fun isCjk(c: Char): Boolean = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN ||
    c in '\u3000'..'\u303F' || c in '\uFF00'..'\uFFEF'
