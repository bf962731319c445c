/*
 * Stand-in for ML Kit's Chinese recognizer options (ML Kit is not served): picks the chi_sim
 * language of Debian's tesseract-ocr in TextRecognition.kt of this stand-in.
 */
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val language: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim")
    }
}
