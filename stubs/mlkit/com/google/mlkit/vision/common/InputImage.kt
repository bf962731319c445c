/*
 * Stand-in for ML Kit's InputImage (ML Kit is not served): holds the bitmap the app hands over;
 * TextRecognition.kt of this stand-in reads it. Only the members the app calls.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
